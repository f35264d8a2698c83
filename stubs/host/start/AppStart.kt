// The app's start here: there is no device, so Robolectric hosts the launcher activity. Run with
//   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
// It prints the texts the screen shows and writes the screen as target/start-screen.png.
// The stand-in servers (stubs/host/server) are started first and the app's settings point at them.
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import com.ralterix.bc.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.CorrectServer
import server.RecognitionServer
import server.TranslateServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        System.setProperty("bc.translate.server", TranslateServer.url)
        System.setProperty("bc.correct.server", CorrectServer.url)
        RecognitionServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Unlike a device, where the main looper runs on its own, queued work here runs only when
        // the looper is idled. These 40 rounds of idling, each followed by a 25 ms sleep, give the
        // app about one second before the texts and screenshot are taken, so anything that
        // finishes later is missing.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(25) }
        println("== ${activity.title}: texts on the screen")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
    }

    private fun texts(view: View): List<String> = when (view) {
        is ComposeView -> compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
