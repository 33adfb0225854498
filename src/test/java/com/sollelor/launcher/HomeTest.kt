/*
 * Checks that the bundled layout's site name and sections show in landscape and portrait, and that
 * Back on Home leaves the activity running.
 */
package com.sollelor.launcher

import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeTest : Screens() {
    private fun showsBundledLayout() {
        val activity = start()
        screen.onNodeWithText("Riverside Library").assertExists()
        screen.onNodeWithText("Learn").assertExists()
        screen.onNodeWithText("Languages").assertExists()
        // Home absorbs Back
        pressBack()
        assertFalse(activity.isFinishing)
    }

    /**
     * Each test runs the same checks under one set of width, height and orientation qualifiers.
     */
    @Config(qualifiers = "w1280dp-h720dp-land") @Test fun landscape() = showsBundledLayout()

    @Config(qualifiers = "w400dp-h800dp-port") @Test fun portrait() = showsBundledLayout()
}
