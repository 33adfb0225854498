package com.sollelor.launcher

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetTest : Screens() {
    /**
     * The hint drops the scheme but keeps host and port, and it spaces the code, e.g. ABCDEFGH as
     * ABCD-EFGH.
     */
    private fun hint(code: String) = "Pair this screen at ${service.address.removePrefix("https://")} with the code ${spacedCode(code)}"

    @Test fun enrolsPairsAndTakesThePublishedLayout() {
        start()
        until { fleet.pairingCode != null }
        val code = fleet.pairingCode!!
        screen.onNodeWithText(hint(code)).assertExists()

        // Renaming the site in the published copy proves the screen shows the published layout,
        // not the bundled one.
        claimAndPublish(java.io.File("src/main/assets/layout.json").readText().replace("Riverside Library", "Hill Street Hall"))
        screen.onNodeWithText("Hill Street Hall").assertExists()
        screen.onNodeWithText("Point and click, or touch, to start an app.").assertExists()
    }

    @Test fun enrolsAgainWhenTheServiceForgetsTheScreen() {
        start()
        until { fleet.pairingCode != null }
        val first = fleet.pairingCode!!
        // Restarting on the same port keeps the launcher's address valid. The new service has no
        // screens, so the old token gets 401.
        val port = service.address.substringAfterLast(':').toInt()
        service.stop()
        service = serve(port)
        until { fleet.pairingCode.let { it != null && it != first } }
        assertNotEquals(first, fleet.pairingCode)
        screen.onNodeWithText(hint(fleet.pairingCode!!)).assertExists()
    }
}
