package com.sollelor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

/** Max concurrently-running apps; opening one more closes the oldest. */
internal const val MAX_RUNNING = 4

/** A fresh WebView wired for one web app, placed through [browsing]. */
internal fun createWebView(
    context: Context,
    browsing: Browsing,
    desktop: Boolean,
    /** The app's own URL, whose host picks the initial identity. */
    start: String,
    /** Called when the main page fails to load or answers with a server error. */
    onFailed: () -> Unit,
    /** Called with the page's favicon bitmap. */
    onIcon: (Bitmap) -> Unit,
    /** Called with the page's touch-icon URL. */
    onIconUrl: (String) -> Unit,
    /** Called whenever the visited history is updated. */
    onVisited: (Uri) -> Unit,
): WebView {
    val wv = WebView(context)
    browsing.place(wv)

    // Read before the user agent is overwritten below, so this is the engine's default.
    val base = wv.settings.userAgentString
    // Desktop user-agent derived from the engine's own.
    val desktopUA = desktopUserAgent(base, BuildConfig.VERSION_NAME)

    wv.settings.apply {
        // The identity is chosen per host (see [identityFor]) and re-evaluated on each
        // main-frame navigation in the WebViewClient.
        val startHost = Uri.parse(start).host ?: ""
        // Set before the first load, so the start page already gets the right identity.
        userAgentString = identityFor(desktop, desktopUA, base, startHost)
        javaScriptEnabled = true
        domStorageEnabled = true
        // Lay out at the page's own width and scale it to the screen.
        useWideViewPort = true
        loadWithOverviewMode = true // fit the page to the screen (start zoomed out)
        builtInZoomControls = true
        displayZoomControls = false
        // New-window requests load in place.
        setSupportMultipleWindows(false)
        setGeolocationEnabled(false)
        // Web apps get no file or content access from the device.
        allowFileAccess = false
        allowContentAccess = false
    }

    wv.signInOnlyPasskeys() // passkeys only on sign-in hosts
    wv.webChromeClient = object : WebChromeClient() {
        // A page can hand us its favicon bitmap, or announce a touch-icon by URL.
        override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
            if (icon != null) onIcon(icon)
        }
        override fun onReceivedTouchIconUrl(view: WebView, url: String?, precomposed: Boolean) {
            if (url != null) onIconUrl(url)
        }

        // Console messages are swallowed.
        override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
    }
    wv.webViewClient = object : WebViewClient() {
        // Only http/https are followed, inside the WebView. When a main-frame navigation
        // needs a different identity, switch the user agent and reload GET requests under it.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val scheme = request.url.scheme
            if (scheme == "https" || scheme == "http") {
                if (request.isForMainFrame) {
                    val host = request.url.host ?: ""
                    val wanted = identityFor(desktop, desktopUA, base, host)
                    // Only a change of identity forces a reload; navigations already under the
                    // right user agent go ahead untouched.
                    if (wanted != view.settings.userAgentString) {
                        view.settings.userAgentString = wanted
                        // Non-GET requests aren't reissued, since loadUrl would resend them as
                        // GETs without their body. They continue under the agent that was just
                        // switched.
                        if (request.method.equals("GET", ignoreCase = true)) {
                            view.loadUrl(request.url.toString()) // reload under the right identity
                            return true
                        }
                    }
                }
                return false // ordinary in-app web navigation
            }
            // Returning true cancels the navigation, so other schemes neither load nor leave the
            // WebView.
            return true // non-web schemes are never followed
        }
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            onVisited(Uri.parse(url))
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource failures don't mark the app failed, only the main page.
            if (request.isForMainFrame) onFailed()
        }
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Only 5xx answers count; 4xx pages are shown as the site sent them.
            if (request.isForMainFrame && response.statusCode >= 500) onFailed()
        }
    }
    return wv
}

/** The user-agent to load [host] with: [desktopUA] in desktop mode unless [host] is a
 *  sign-in host, otherwise the engine's own [base]. */
private fun identityFor(desktop: Boolean, desktopUA: String, base: String, host: String): String = when {
    // Sign-in hosts always get the engine's own user agent, even in desktop mode.
    desktop && !isSignInHost(host) -> desktopUA
    else -> base
}
