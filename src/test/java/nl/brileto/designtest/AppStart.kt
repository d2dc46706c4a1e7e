/*
 * Runs the app once under Robolectric with native graphics on a 360 by 640 dp screen.
 * LoginActivity goes through setup with a launcher intent, and the main looper is pumped while
 * backend answers arrive. The decor view is then drawn into a bitmap and its visible texts are
 * printed.
 */
package nl.brileto.designtest

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (the normal test run leaves it out): starts the backend
 * stand-in, lets Robolectric create the application and start LoginActivity as a launcher tap
 * would, then saves the screen as target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    @Test
    fun start() {
        TestSupport.startBackend()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // At least two seconds of pumping: 100 rounds of idling the main looper, each followed by
        // a 20 ms sleep, give network answers time to reach the UI.
        repeat(100) { TestSupport.idle(); Thread.sleep(20) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as target/screen.png (${root.width}x${root.height}); it shows:")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Depth-first walk that skips a view which is not VISIBLE, together with all of its
        // children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
