/*
 * Screen tests of app sessions. Each opened app gets a WebView under the launcher's UI, and a dock
 * offers Home and End session. The tests cover key switching, Back to Home, retrying a failed
 * load, the idle prompt and countdown, and ending sessions.
 */
package com.sollelor.launcher

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.failPage
import stubs.pages
import stubs.press
import stubs.tap

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SessionsTest : Screens() {
    /**
     * Lazy, so the launcher starts inside the test, after the base class has started a fresh
     * service.
     */
    private val activity by lazy { start() }
    private fun tap(text: String) = screen.tap(activity, text)
    private fun shown() = pages(activity).filter { it.isShown }.map { shadowOf(it).lastLoadedUrl }

    /**
     * Goes Home first whenever an app is shown, so the next app's tile can be tapped.
     */
    private fun open(vararg names: String) = names.forEach { name ->
        if (pages(activity).any { it.isShown }) tap("Home")
        tap(name)
    }

    @Test fun opensAppsUnderTheDockAndSwitches() {
        open("Catalogue")
        assertEquals(listOf("https://localhost:8443/apps/catalogue/"), shown())
        screen.onNodeWithText("Riverside Library").assertDoesNotExist()
        screen.onNodeWithText("End session").assertExists()
        open("News", "Languages", "Maps", "Print")
        assertEquals(4, pages(activity).size)
        assertEquals(listOf("news", "languages", "maps", "print"), pages(activity).map { shadowOf(it).lastLoadedUrl.split('/')[4] })
        // From Print, the last opened, ctrl+tab wraps to News. Two ctrl+shift+tab steps back from
        // News reach Maps.
        press(activity, "ctrl+tab")
        assertEquals(listOf("https://localhost:8443/apps/news/"), shown())
        press(activity, "ctrl+shift+tab")
        press(activity, "ctrl+shift+tab")
        assertEquals(listOf("https://localhost:8443/apps/maps/"), shown())
        // Back with no history goes Home, and the apps keep running
        press(activity, "back")
        screen.onNodeWithText("Riverside Library").assertExists()
        assertEquals(4, pages(activity).size)
        // The dock shows on Home, so the hint beside it does not
        screen.onNodeWithText("Pair this screen", substring = true).assertDoesNotExist()
        screen.onNodeWithText("Point and click", substring = true).assertDoesNotExist()
    }

    @Test fun unavailableAppTriesAgain() {
        open("News")
        failPage(activity)
        screen.onNodeWithText("News is unavailable right now").assertExists()
        tap("Try again")
        screen.onNodeWithText("News is unavailable right now").assertDoesNotExist()
    }

    @Test fun idleScreenAsksThenEndsTheSession() {
        open("News", "Catalogue")
        until { shows("Still there?") }
        tap("Keep going")
        screen.onNodeWithText("Still there?").assertDoesNotExist()
        // assertExists throws while the countdown text is missing, so runCatching turns it into a
        // condition for until.
        until { runCatching { screen.onNodeWithText("Your session ends in 3 seconds", substring = true).assertExists() }.isSuccess }
        until { pages(activity).isEmpty() }
        screen.onNodeWithText("Riverside Library").assertExists()
        screen.onNodeWithText("End session").assertDoesNotExist()
    }

    @Test fun endSessionInTheDockClosesEveryApp() {
        open("News", "Maps")
        tap("End session")
        // Checked at once: tap waits for idle, and the pages are gone by then.
        assertEquals(0, pages(activity).size)
        screen.onNodeWithText("Riverside Library").assertExists()
    }

    @Test fun endingTheSessionKeepsAnAppAsAFreshSession() {
        open("News", "Maps")
        // Ends the current session, Maps, through the activity's private sessions field. Maps
        // stays shown as a fresh session.
        val sessions = activity.javaClass.getDeclaredField("sessions").apply { isAccessible = true }.get(activity) as Sessions
        sessions.endSession(sessions.current)
        assertEquals(listOf("https://localhost:8443/apps/maps/"), shown())
        screen.onNodeWithText("End session").assertExists()
    }
}
