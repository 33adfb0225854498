/*
 * Hosts the launcher screen: Compose UI layered over the session views, a periodic check-in with
 * the fleet service, and an idle timer that ends sessions. onCreate builds the fleet, icon store,
 * sessions, catalog and phone keyboard, then loops calling fleet.checkIn and showing any update.
 * Screen() reads fleet, sessions, query and countdown to pick what is drawn. Every touch or key
 * goes through awake(), which restarts the idle timer; when the timer runs out, a StillThere
 * countdown is shown and endSession() follows unless Keep is pressed.
 */
package com.sollelor.launcher

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Retry delay, in milliseconds.
private const val RETRY_MS = 60_000L

/** The Intent extra that points the screen at a fleet service (a full https address). */
const val EXTRA_SERVER = "server"

/** The launcher: web apps in [Sessions.container], the Compose UI drawn over them. */
class MainActivity : ComponentActivity() {
    /**
     * All set in onCreate in order: fleet first, since the catalog and keyboard read it.
     */
    private lateinit var fleet: Fleet
    private lateinit var icons: IconStore
    private lateinit var sessions: Sessions
    private lateinit var catalog: CatalogStore
    private lateinit var keyboard: PhoneKeyboard
    /** What search is asked, while it is open; null when it is closed. */
    private var query by mutableStateOf<String?>(null)
    /** Seconds left before an idle session ends, while StillThere asks; else null. */
    private var countdown by mutableStateOf<Int?>(null)
    /**
     * The pending idle timer: replaced on each awake() and cancelled by endSession().
     */
    private var idle: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is trimmed of whitespace and trailing slashes before comparing, so an address
        // differing only by a final slash does not re-point.
        fleet = Fleet.of(this)
        // Pointing drops the saved layout, so only a change of service does it.
        intent.getStringExtra(EXTRA_SERVER)?.let { if (it.trim().trimEnd('/') != fleet.server) fleet.pointAt(it) }
        icons = IconStore(this)
        sessions = Sessions(this, icons, Browsing(this))
        sessions.onShowHome = { query = null }
        // The server is passed as a lambda, so a service set later by pointAt is still seen.
        catalog = CatalogStore(this) { fleet.server }
        catalog.refresh()
        // Typed phone text goes to the current session and counts as input for the idle timer.
        keyboard = PhoneKeyboard(fleet, lifecycleScope) { text, key -> sessions.type(text, key); awake() }
        val ui = ComposeView(this).apply { setContent { Screen() } }
        // The sessions container is added first, so the Compose UI draws over the web apps.
        setContentView(FrameLayout(this).apply { addView(sessions.container); addView(ui) })
        // Runs until the activity's lifecycle ends. An update waits its own seconds (300 gives
        // 300000 ms); a null one retries after RETRY_MS.
        lifecycleScope.launch {
            while (true) {
                val size = resources.displayMetrics
                // The display size is read on each pass, so a rotation is reported at the next
                // check-in.
                val update = withContext(Dispatchers.IO) { fleet.checkIn(size.widthPixels, size.heightPixels) }
                update?.let(fleet::show)
                delay(update?.let { it.seconds * 1000L } ?: RETRY_MS)
            }
        }
    }

    @Composable
    private fun Screen() = CompositionLocalProvider(LocalIcons provides icons.icons) {
        val layout = fleet.layout
        val accent = Color(layout.accent)
        val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        val pairing = fleet.pairingCode?.let { "Pair this screen at ${fleet.serverName} with the code ${spacedCode(it)}" }
        val current = sessions.current
        val docked = current != null || sessions.running.isNotEmpty() || sessions.sessionActive
        // Keyed on the layout, so icons are prepared again only when a new layout arrives.
        LaunchedEffect(layout) { icons.prepareOnce(layout.apps) }
        var expanded by rememberSaveable { mutableStateOf(true) }
        // Back is taken only while an app is shown; when the session cannot go back, Home is
        // shown.
        BackHandler(current != null) { if (!sessions.back()) sessions.showHome() }
        Box(Modifier.fillMaxSize()) {
            // Copied to a local so it can be used as a non-null String below.
            val asked = query
            // Search wins over Home, Home over Unavailable; a shown app that has not failed gets
            // nothing here, so its web view shows through.
            if (asked != null) SearchScreen(
                layout, catalog.catalog, asked, accent, landscape, reserveDock = docked,
                onQuery = { query = it }, onOpen = { query = null; sessions.open(it) },
                onShown = icons::prepareOnce, onClose = { query = null },
            ) else if (current == null) HomeScreen(
                layout, accent, landscape, showHint = !docked, pairing = pairing,
                onOpen = sessions::open,
                onSearch = if (layout.search == SearchScope.Off) null else { { query = ""; catalog.refresh() } },
            ) else if (sessions.failed[current.url] == true) Unavailable(current, accent) { sessions.retry(current) }
            val side = if (LocalLayoutDirection.current == LayoutDirection.Rtl) DockSide.Right else DockSide.Left
            Dock(
                sessions, accent, side, expanded, onExpand = { expanded = true }, onHide = { expanded = false },
                onEndSession = ::endSession, onPhoneKeyboard = keyboard::open,
                modifier = Modifier.align(if (side == DockSide.Left) AbsoluteAlignment.BottomLeft else AbsoluteAlignment.BottomRight),
            )
            PhoneKeyboardPanel(keyboard, accent)
            // Keep clears countdown before awake(), since awake() does nothing while it is set.
            countdown?.let { StillThere(it, accent, onKeep = { countdown = null; awake() }, onEnd = ::endSession) }
        }
    }

    /**
     * Every touch counts as activity, whether or not a view consumed it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) = super.dispatchTouchEvent(ev).also { awake() }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Ctrl+Tab cycles forward and Ctrl+Shift+Tab back; both down and up are consumed, but only
        // the down moves, so one press moves once.
        if (event.keyCode == KeyEvent.KEYCODE_TAB && event.isCtrlPressed) {
            if (event.action == KeyEvent.ACTION_DOWN) sessions.cycle(if (event.isShiftPressed) -1 else 1)
            return true.also { awake() }
        }
        return super.dispatchKeyEvent(event).also { awake() }
    }

    /** Input came: restarts the idle timer while a session is active (not while StillThere asks). */
    private fun awake() {
        // While StillThere asks, only Keep can restart the timer.
        if (countdown != null) return
        idle?.cancel()
        if (!sessions.sessionActive) return
        // The current app's timeout wins: an app with idleSeconds 30 waits 30000 ms.
        val seconds = sessions.current?.let(fleet.layout::idleSecondsFor) ?: fleet.layout.idleSeconds
        idle = lifecycleScope.launch {
            delay(seconds * 1000L)
            // Counts down once a second from signOutSeconds; each change redraws StillThere.
            countdown = fleet.signOutSeconds
            while (countdown!! > 0) { delay(1000); countdown = countdown!! - 1 }
            endSession()
        }
    }

    /** Ends the session and shows Home. */
    private fun endSession() {
        keyboard.close()
        sessions.endSession()
        sessions.showHome()
        countdown = null
        // Cancelled last, so an endSession() called from inside the timer still finishes its steps
        // first.
        idle?.cancel()
    }
}
