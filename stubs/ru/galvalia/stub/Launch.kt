/*
 * Starts the app (not a test: the name keeps `mvn test` from running it). Robolectric hosts the
 * Android code: this starts the stand-in game server on loopback, launches MainActivity through
 * the app's own Application, prints the server's URL and the texts on the first screen, and writes
 * a PNG of that screen to target/launch.png. Run:
 *     mvn -B -ntp test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.galvalia.stub

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.galvalia.companion.MainActivity
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val server = StubServer()
    private val url = server.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.shutdown()

    @Test
    fun launch() {
        compose.waitForIdle()
        println("Stand-in game server: $url  (account ${StubServer.LOGIN} / ${StubServer.PASSWORD})")
        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val png = File("target/launch.png").absoluteFile
        png.parentFile.mkdirs()
        savePng(png)
        println("Screen: $png")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap { texts(it) }

    /** The window through PixelCopy (Compose's captureToImage() times out under Robolectric). */
    private fun savePng(file: File) {
        val view = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view
        val window = view.context.activity().window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun Context.activity(): Activity = this as? Activity ?: (this as ContextWrapper).baseContext.activity()
}
