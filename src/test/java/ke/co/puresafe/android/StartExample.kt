/*
 * The server starts when the test instance is built and is stopped at the end of start(). The
 * texts are gathered from the unmerged semantics tree, and the image is made by drawing the decor
 * view into an ARGB_8888 bitmap.
 */
package ke.co.puresafe.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import ke.co.puresafe.standin.StandInAdminServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the stand-in admin server, then MainActivity under Robolectric. Prints the texts
 * on the screen and saves target/screens/start.png. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    /**
     * Built with the test instance, so the server is up before the compose rule launches
     * MainActivity; the printed value is whatever start() returns.
     */
    private val server = StandInAdminServer().also { println("Stand-in admin server: " + it.start()) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Collects a node's Text entries, then its EditableText, then its children's texts depth
     * first; the blank filter binds only to the children's list, so only the root's own texts can
     * come through blank.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            children.flatMap { it.texts() }.filter { it.isNotBlank() }

    @Test
    fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        println("On screen: " + compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().joinToString(" | "))
        // The bitmap takes the decor view's size, which follows the 360 by 640 dp xhdpi qualifiers
        // on the class.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screens/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value of 100 is ignored.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${out.path}; sign in as ${StandInAdminServer.ADMIN_EMAIL} / ${StandInAdminServer.ADMIN_PASSWORD}")
        server.stop()
    }
}
