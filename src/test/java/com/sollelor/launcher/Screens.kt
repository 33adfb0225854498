package com.sollelor.launcher

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.FleetService

/** What the screen tests share: a fresh fleet stand-in, and the launcher started as the start command starts it. */
abstract class Screens {
    @get:Rule val screen = createEmptyComposeRule()
    lateinit var service: FleetService
    val layoutFile: File = File.createTempFile("layout", ".json")

    @Before fun fresh() {
        // Fleet keeps one instance a process; each test has an application of its own.
        Fleet::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        service = serve(0)
    }

    @After fun stop() = service.stop()

    fun serve(port: Int) = FleetService(port, File(System.getProperty("javax.net.ssl.trustStore")), layoutFile, File("stubs/fleet/catalog.json"))

    fun start(): Activity = stubs.start(service.address)

    val fleet get() = Fleet.of(ApplicationProvider.getApplicationContext())

    /** Waits for the pairing code, then claims the screen as the operator and publishes [layout] to it. */
    fun claimAndPublish(layout: String) {
        until { fleet.pairingCode != null }
        layoutFile.writeText(layout)
        check(service.claim(spacedCode(fleet.pairingCode!!)))
        service.publish()
        until { fleet.pairingCode == null }
    }

    fun shows(text: String) = screen.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper ([tick] a turn) until [done], for at most twenty seconds of wall time. */
    fun until(tick: Duration = Duration.ofSeconds(1), done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(tick)
        }
        screen.waitForIdle()
    }
}
