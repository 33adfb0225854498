package com.sollelor.launcher

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.KeyedWebView
import stubs.Phone
import stubs.pages
import stubs.tap
import stubs.touch

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [KeyedWebView::class])
class KeyboardTest : Screens() {
    /** No time passes on the screen meanwhile, so that the session does not go idle. */
    private fun soon(done: () -> Boolean) = until(Duration.ZERO, done)

    /** Opens an app and its phone keyboard; returns the link that the QR code carries. */
    private fun board(activity: Activity): String {
        soon { fleet.pairingCode != null } // enrolled: the board is asked for as this screen
        screen.tap(activity, "Catalogue")
        screen.tap(activity, "Type on your phone")
        val keyboard = keyboard(activity)
        soon { keyboard.state is PhoneKeyboard.State.Showing }
        screen.onNodeWithContentDescription("QR code").assertExists()
        return (keyboard.state as PhoneKeyboard.State.Showing).link
    }

    /**
     * Reads the activity's private field named keyboard by reflection, so renaming that field
     * breaks these tests.
     */
    private fun keyboard(activity: Activity) =
        activity.javaClass.getDeclaredField("keyboard").apply { isAccessible = true }.get(activity) as PhoneKeyboard

    @Test fun aPhoneTypesIntoTheOpenAppOnceAllowed() {
        val activity = start()
        val phone = Phone(board(activity))
        phone.join()
        // The screen shows the phone's number with a space between each character before Allow is
        // tapped.
        soon { shows(phone.number.toList().joinToString(" ")) }
        screen.tap(activity, "Allow")
        soon { phone.stage() == "allowed" }
        phone.send("hi")
        phone.send("", "Enter")
        val keys = Shadow.extract<KeyedWebView>(pages(activity).single()).keys
        // Three key downs are expected: h, i, then the Enter sent with empty data.
        soon { keys.count { it.action == KeyEvent.ACTION_DOWN } == 3 }
        assertEquals("hi", keys.filter { it.action == KeyEvent.ACTION_DOWN }.take(2).map { it.unicodeChar.toChar() }.joinToString(""))
        assertEquals(KeyEvent.KEYCODE_ENTER, keys.last().keyCode)
        screen.onNodeWithText("Typing from a phone").assertExists()
    }

    @Test fun aJoinSealedWithAnotherKeyClosesTheBoard() {
        val activity = start()
        val phone = Phone(board(activity))
        phone.join(KeyboardSeal.newKey())
        soon { phone.stage() == "closed" && !shows("Type on your phone") }
        assertEquals(409, phone.send("x").first)
    }

    @Test fun theDocksButtonUnderTheCodeOpensABoardThatAPhoneCanJoin() {
        val activity = start()
        val first = board(activity)
        // The button's bounds come from the unmerged tree, and the touch lands on their centre in
        // window pixels.
        val button = screen.onNode(hasContentDescription("Type on your phone"), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        touch(activity, button.center.x, button.center.y) // while the first board's wait is pending
        // Passes only once a board with a link other than the first one's is showing.
        soon { (keyboard(activity).state as? PhoneKeyboard.State.Showing)?.link.let { it != null && it != first } }
        val phone = Phone((keyboard(activity).state as PhoneKeyboard.State.Showing).link)
        phone.join()
        soon { shows(phone.number.toList().joinToString(" ")) }
        screen.tap(activity, "Allow")
        soon { phone.stage() == "allowed" }
    }
}
