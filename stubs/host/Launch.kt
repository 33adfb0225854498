// Stand-in for the screen that runs the launcher: Robolectric hosts MainActivity, started through the
// manifest with the Intent Android sends a home app, and this runner plays a short script of what a
// person does (README: the start command), writing PNGs of the whole screen under target/screens/.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollelor.launcher.EXTRA_SERVER
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [KeyedWebView::class])
class Launch {
    @get:Rule val screen = createEmptyComposeRule()

    /** -Dserver=ADDRESS, -Dscreen=QUALIFIERS (w1280dp-h720dp-land), -Dsteps="wait 5; shot home". */
    @Test fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen") ?: "w1280dp-h720dp-land")
        // Native graphics must be set up on this thread first: set up by several icon threads at once, it aborts the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        val activity = start(System.getProperty("server"))
        for (step in (System.getProperty("steps") ?: "wait 5; shot home").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            println("step: $step")
            when (verb) {
                "wait" -> screen.pass(arg.toDouble())
                "shot" -> println("wrote " + shot(activity, arg))
                "tap" -> if (Regex("""\d+,\d+""").matches(arg)) touch(activity, arg.substringBefore(',').toFloat(), arg.substringAfter(',').toFloat())
                else screen.tap(activity, arg)
                "key" -> press(activity, arg)
                "fail" -> failPage(activity)
                "type" -> screen.onNode(hasSetTextAction()).performTextReplacement(arg)
                else -> error("unknown step: $step")
            }
            screen.pass(0.2)
        }
    }
}

/** The device's web engine takes key events (Robolectric's drops them): this one keeps them, and says what the page got. */
@Implements(WebView::class)
class KeyedWebView : ShadowWebView() {
    val keys = mutableListOf<KeyEvent>()

    @Implementation
    protected fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys += event
        if (event.action == KeyEvent.ACTION_DOWN) println("the page got " + (event.unicodeChar.takeIf { it >= 32 }?.let { "'${it.toChar()}'" } ?: "key code ${event.keyCode}"))
        return true
    }
}

/** Starts MainActivity as Android starts a home app: the HOME Intent, resolved through the manifest. */
fun start(server: String?): Activity {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
    val found = requireNotNull(context.packageManager.resolveActivity(intent, 0)) { "no home activity in the manifest" }
    intent.setClassName(found.activityInfo.packageName, found.activityInfo.name).putExtra(EXTRA_SERVER, server)
    var activity: Activity? = null
    ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
    return activity!!
}

/** Touches the screen where [text] (or a button so described) shows. */
fun ComposeTestRule.tap(activity: Activity, text: String) {
    val bounds = onNode(hasText(text) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
    touch(activity, bounds.center.x, bounds.center.y)
    waitForIdle()
}

/** A finger's tap at a point of the window, in pixels: through the activity, as the device sends it. */
fun touch(activity: Activity, x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    for ((action, at) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 60)) {
        activity.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))
    }
}

/** Presses a key as a keyboard does, e.g. "back", "ctrl+tab", "ctrl+shift+tab". */
fun press(activity: Activity, keys: String) {
    val names = keys.uppercase().split('+')
    val meta = (if ("CTRL" in names) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0) or
        (if ("SHIFT" in names) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0)
    val code = KeyEvent.keyCodeFromString("KEYCODE_" + names.last())
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, meta))
}

/** The apps' WebViews, under the launcher's own UI. */
fun pages(activity: Activity): List<WebView> {
    val container = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    return (0 until container.childCount).map(container::getChildAt).filterIsInstance<WebView>()
}

/** The web engine here loads no pages: this reports that the shown app's main page failed to load. */
fun failPage(activity: Activity) {
    val page = pages(activity).first { it.isShown }
    val request = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(page.url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "the page could not be reached"
    }
    shadowOf(page).webViewClient.onReceivedError(page, request, error)
}

/** Lets [seconds] pass on the wall clock, the main looper and the Compose clock alike. */
fun ComposeTestRule.pass(seconds: Double) {
    repeat((seconds * 10).toInt().coerceAtLeast(1)) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
    }
    waitForIdle()
}

/** The whole screen as a PNG under target/screens/. */
fun shot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return File("target/screens/$name.png").also { file ->
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
