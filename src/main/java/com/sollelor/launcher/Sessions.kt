package com.sollelor.launcher

import android.content.Context
import android.net.Uri
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/**
 * The running-apps model: keeps up to [MAX_RUNNING] WebViews alive in memory so
 * re-opening is instant, and decides which one is on screen. Home is when nothing
 * is current. Also tracks per-app failed loads and wrong-site navigation.
 */
class Sessions(
    private val context: Context,
    private val icons: IconStore,
    private val browsing: Browsing,
) {
    /** Parent of every WebView; the home UI is overlaid on top of it. */
    val container: FrameLayout = FrameLayout(context)

    /** Apps still running, oldest first. */
    val running = mutableStateListOf<AppEntry>()

    /** The App on screen, or null for Home. */
    var current by mutableStateOf<AppEntry?>(null)
        private set

    /** Apps whose main page failed to load. Cleared on retry and close. */
    val failed = mutableStateMapOf<String, Boolean>()

    /** app.url → site it has navigated to when that's a different site than it opened on. Sign-in hosts don't count. */
    val elsewhere = mutableStateMapOf<String, String>()

    private val views = HashMap<String, WebView>() // app.url -> the web app's WebView
    private val wide = context.resources.configuration.smallestScreenWidthDp >= 600

    /** Set when an App is loaded; cleared when the session is closed or ended. */
    var sessionActive by mutableStateOf(false)
        private set

    /** Called by [showHome] to make Home visible. */
    var onShowHome: () -> Unit = {}

    /** Open [app]: bring its running WebView to the front, or load it (closing the
     *  oldest first if we're at the cap). Existing sessions keep their state. */
    fun open(app: AppEntry) {
        // Evict before creating the new WebView, so no more than MAX_RUNNING are ever alive. The
        // first entry is the oldest because new apps are only appended.
        if (!views.containsKey(app.url)) {
            if (running.size >= MAX_RUNNING) close(running.first())
            val wv = createWebView(
                context, browsing, desktop = wide && !app.mobile, start = app.url,
                onFailed = { failed[app.url] = true },
                onIcon = { icons.offer(app, it) },
                onIconUrl = { icons.fetch(app, it) },
                onVisited = { visited(app, it) },
            )
            views[app.url] = wv
            container.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            running.add(app)
            wv.loadUrl(app.url)
            sessionActive = true
        }
        // Re-opening a running app doesn't move it in [running], so eviction order follows first
        // open, not last use.
        current = app
        syncVisibility()
    }

    /** Cycle the front session by [step], wrapping; from Home it starts at the first or last one. */
    fun cycle(step: Int) {
        if (running.isEmpty()) return
        // indexOf(null) is -1 on Home, which takes the first branch.
        val i = running.indexOf(current)
        val target = when {
            // floorMod keeps backward steps in range: from index 0 with step -1 and 4 running, the
            // target is 3.
            i < 0 -> if (step > 0) 0 else running.lastIndex
            else -> Math.floorMod(i + step, running.size)
        }
        open(running[target])
    }

    /** Leave the current App for Home but keep every session running. */
    fun showHome() { onShowHome(); current = null; syncVisibility() }

    /** Type [text] into the current App's WebView as key events from the virtual
     *  keyboard's `KeyCharacterMap`, then press [key] if it is Backspace, Tab or Enter. */
    fun type(text: String, key: String?) {
        val wv = current?.let { views[it.url] } ?: return
        // Key events reach the page only through the focused view.
        if (!wv.hasFocus()) wv.requestFocus()
        if (text.isNotEmpty()) {
            val kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
            val events = kcm.getEvents(text.toCharArray())
            if (events != null) {
                for (e in events) wv.dispatchKeyEvent(e)
            } else {
                // No key sequence exists for this text; fall back to a DOM insert
                // so it is never silently dropped.
                wv.evaluateJavascript("document.execCommand('insertText', false, ${JSONObject.quote(text)})", null)
            }
        }
        // Any other key name is ignored; only the text is typed.
        val code = when (key) {
            "Backspace" -> KeyEvent.KEYCODE_DEL
            "Enter" -> KeyEvent.KEYCODE_ENTER
            "Tab" -> KeyEvent.KEYCODE_TAB
            else -> null
        }
        if (code != null) {
            // Send a down and up pair so the page sees one full key press.
            wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            wv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }

    /** Browser-back within the current App if it has history; false when
     *  it must stay put. */
    fun back(): Boolean {
        val app = current ?: return false
        val wv = views[app.url] ?: return false
        // A failed main page is reloadable, not navigable.
        if (failed[app.url] == true) return false
        if (wv.canGoBack()) { wv.goBack(); return true }
        return false
    }

    private fun ownSite(app: AppEntry) = siteOf(Uri.parse(app.url).host ?: "")

    private fun visited(app: AppEntry, page: Uri) {
        val host = page.host ?: ""
        // Leaving the site it opened on? A sign-in host doesn't count as a wrong site.
        if (host.isNotEmpty() && !isSignInHost(host) && siteOf(host) != ownSite(app)) elsewhere[app.url] = siteOf(host)
        else elsewhere.remove(app.url) // own site, sign-in host or no host → fine
    }

    /** Reload a failed main page. */
    fun retry(app: AppEntry) {
        // Clear the flag first, so after this it reflects only the new attempt.
        failed.remove(app.url)
        views[app.url]?.loadUrl(app.url)
    }

    /** Tear down one App's WebView; if it was on screen, fall to Home. */
    fun close(app: AppEntry) {
        // The WebView leaves the view tree before destroy(), as the platform expects.
        views.remove(app.url)?.let { wv ->
            container.removeView(wv)
            wv.stopLoading()
            wv.destroy()
        }
        running.remove(app)
        failed.remove(app.url)
        elsewhere.remove(app.url)
        // Closing a background app leaves the screen as it is.
        if (current == app) current = null
        syncVisibility()
    }

    /** Close every App session and end the browsing session. */
    fun closeAll() {
        // Copy first, because close() removes from [running] while we iterate.
        running.toList().forEach(::close)
        browsing.endSession()
        sessionActive = false
    }

    /** End the whole session — drop every running App and end the browsing
     *  session — then optionally bring [keep] to the front as a fresh session. */
    fun endSession(keep: AppEntry? = null) {
        running.toList().forEach(::close)
        // [keep] was closed above, so open() builds it a fresh WebView after the browsing session
        // ends.
        browsing.endSession()
        sessionActive = false
        keep?.let(::open)
    }

    /** Show the current App's WebView and pause every other session. */
    private fun syncVisibility() {
        val cur = current?.url
        // Hidden sessions are paused rather than destroyed, so their page state survives until
        // closed.
        views.forEach { (url, wv) ->
            wv.visibility = if (url == cur) View.VISIBLE else View.GONE
            if (url == cur) wv.onResume() else wv.onPause()
        }
    }
}
