/*
 * Launches MainActivity under Robolectric with native graphics, so the root can be drawn to a
 * bitmap, then idles for a few seconds and writes a PNG of the first screen.
 */
package mobile.racemaster

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, where Robolectric is the Android host: opens MainActivity
 * through the app's own Application, waits for the first screen, saves it as a PNG under
 * target/screenshots and prints the path. Not part of the test run; README.md has the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // The first screen reads the settings and database off the main thread; give their
        // answers a moment to arrive before the picture is taken.
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        val out = File("target/screenshots/start.png").absoluteFile
        // Creates target/screenshots if it is missing, so the write does not fail on a fresh tree.
        out.parentFile.mkdirs()
        out.outputStream().use {
            // PNG is lossless, so the quality argument has no effect on the pixels.
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot of the first screen: $out")
    }
}
