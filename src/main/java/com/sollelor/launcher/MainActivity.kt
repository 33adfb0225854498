package com.sollelor.launcher

import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Retry delay, in milliseconds.
private const val RETRY_MS = 60_000L

/** The Intent extra that points the screen at a fleet service (a full https address). */
const val EXTRA_SERVER = "server"

/** The launcher: web apps in [Sessions.container], the Compose UI drawn over them. */
class MainActivity : ComponentActivity() {
    private lateinit var fleet: Fleet
    private lateinit var icons: IconStore
    private lateinit var sessions: Sessions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fleet = Fleet.of(this)
        // Pointing drops the saved layout, so only a change of service does it.
        intent.getStringExtra(EXTRA_SERVER)?.let { if (it.trim().trimEnd('/') != fleet.server) fleet.pointAt(it) }
        icons = IconStore(this)
        sessions = Sessions(this, icons, Browsing(this))
        val ui = ComposeView(this).apply { setContent { Screen() } }
        setContentView(FrameLayout(this).apply { addView(sessions.container); addView(ui) })
        lifecycleScope.launch {
            while (true) {
                val size = resources.displayMetrics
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
        if (sessions.current == null) HomeScreen(
            layout, accent, landscape, showHint = true, pairing = pairing,
            onOpen = sessions::open, onSearch = null,
        )
    }
}
