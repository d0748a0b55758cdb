/*
 * The app's start on this machine (see README), not part of the test run: the stand-in server from stubs/,
 * then CalvetroApp and MainActivity launched by Robolectric with the app's manifest, resources and assets.
 * It prints the text of the screen that opens and, where Robolectric's native graphics loads, writes a PNG of it.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvetro.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.StandInServer

@RunWith(AndroidJUnit4::class)
class StartApp {
  private val compose = createAndroidComposeRule<MainActivity>()

  @get:Rule
  val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() = StandInServer.start()
  }).around(compose)

  @Test
  fun start() {
    compose.waitForIdle()
    fun texts(n: SemanticsNode): List<String> =
      n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
    println("== The screen that opens ==")
    texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
      println("No PNG: Robolectric's native graphics does not load on this machine (Linux ${System.getProperty("os.arch")}).")
      return
    }
    val view = compose.activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val png = File("target/start-screen.png")
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("PNG of the screen: ${png.absolutePath}")
  }
}
