/*
 * Starts the app, opens the test-loop action link and waits for the loop to leave one JPEG per
 * widget page in the tests folder of external storage. Each poll runs 250 ms of the Robolectric
 * main looper's scheduled work so the loop's posted steps can advance. The check then pins the
 * exact set of file names and requires every file to be non-empty.
 */
package nl.brileto.designtest.push

import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.main.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestLoopTest {

    /** The test loop shows the pages of its list one by one and saves a screenshot of each. */
    @Test
    fun testLoopSavesAScreenshotPerPage() {
        val a = Main.start()
        Main.open(a, "intern-action:testloop/v3/view/page/testloop")
        val shots = File(Environment.getExternalStorageDirectory(), "tests")
        // Counting files alone would pass with the wrong names; the set comparison below pins
        // which nine pages produced them.
        TestSupport.waitUntil(60000, "9 screenshots") {
            // File.list returns null until the directory exists, and that case counts as zero
            // files.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            (shots.list()?.size ?: 0) == 9
        }
        assertEquals(setOf("ClassiCourseBadgeWidget", "EiWallWidget", "EiRatingWidget", "EiInternactiveMapWidget", "ClassiInputImageWidget",
                "ClassiScanWidget", "ClassiStatsScrollWidget", "ClassiCalendarWidget_back", "MapAddressWidget").map { "$it.jpg" }.toSet(),
                shots.list()!!.toSet())
        assertTrue(shots.listFiles()!!.all { it.length() > 0 })
    }
}
