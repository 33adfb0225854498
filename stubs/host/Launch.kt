// Stand-in for the screen that runs the launcher: Robolectric hosts MainActivity, started through the
// manifest with the Intent Android sends a home app, and this runner plays a short script of what a
// person does (README: the start command), writing PNGs of the whole screen under target/screens/.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val screen = createEmptyComposeRule()

    /** -Dserver=ADDRESS, -Dscreen=QUALIFIERS (w1280dp-h720dp-land), -Dsteps="wait 5; shot home". */
    @Test fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen") ?: "w1280dp-h720dp-land")
        val activity = start(System.getProperty("server"))
        for (step in (System.getProperty("steps") ?: "wait 5; shot home").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            println("step: $step")
            when (verb) {
                "wait" -> screen.pass(arg.toDouble())
                "shot" -> println("wrote " + shot(activity, arg))
                "tap" -> screen.onNode(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).performClick()
                "type" -> screen.onNode(hasSetTextAction()).performTextReplacement(arg)
                else -> error("unknown step: $step")
            }
            screen.pass(0.2)
        }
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
