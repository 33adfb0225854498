package com.sollelor.launcher

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.pages
import stubs.tap

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SearchTest : Screens() {
    /**
     * Replaces the whole text of the single node with a set-text action, the search field.
     */
    private fun ask(query: String) = screen.onNode(hasSetTextAction()).performTextReplacement(query)

    @Test fun findsAppsOnTheScreenAndInTheCatalogAndOpensOne() {
        val activity = start()
        screen.tap(activity, "Search apps")
        until { shows("Learning") } // the catalog's groups as chips
        ask("star")
        screen.onNodeWithText("Star Atlas").assertExists()
        screen.onNodeWithText("Rooms").assertExists()
        ask("qqxz")
        screen.onNodeWithText("No apps match \u201cqqxz\u201d").assertExists()
        screen.tap(activity, "Learning")
        screen.onNodeWithText("Word Garden").assertExists()
        screen.onNodeWithText("Sheets").assertDoesNotExist()
        // the catalog's icons reach the results shown
        until { !shows("W") }
        screen.tap(activity, "Word Garden")
        // Opening a result starts exactly one page, at that app's URL, and leaves search, so its
        // chips are gone.
        assertEquals(listOf("https://words.example.com/"), pages(activity).map { shadowOf(it).lastLoadedUrl })
        screen.onNodeWithText("Learning").assertDoesNotExist()
    }

    @Test fun appsShowTheirDeclaredOrPageIcons() {
        start()
        claimAndPublish(File("src/main/assets/layout.json").readText().replace("https://localhost:8443", service.address))
        screen.onNodeWithText("Maps").assertExists()
        // the letter tiles give way to the pictures: Maps declares its icon, Catalogue's page links one
        until { !shows("M") && !shows("C") }
    }
}
