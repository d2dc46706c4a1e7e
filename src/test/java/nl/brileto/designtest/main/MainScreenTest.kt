package nl.brileto.designtest.main

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.support.FormData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /** Job 11: tabs from the login answer, a badge from the open-app call, back from a pushed page to tab 0 and out. */
    @Test
    fun tabsBadgeAndBackToTheFirstTabAndOut() {
        TestSupport.startBackend()
        // bram reacts on a post, so anna's open-app answer counts a reaction for the Wall tab.
        Main.call { RestClient.getDefaultConnection().loginWithCredentials("bram", "canal7", it) }
        Main.call { RestClient.getDefaultConnection().post("v3/react/post1", FormData().apply { put("message", "Hello") }, it) }

        val a = Main.start()
        // The count is the server's (other tests of this JVM may have reacted too).
        val openApp = Main.call { RestClient.getDefaultConnection().get("v3/view/openapp", FormData(), it) }
        val count = openApp.getJSONArray("actions").getJSONObject(0).getJSONObject("link").getInt("badge")
        assertTrue(count > 0)
        val bar = a.getTabManager()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(4, bar.childCount)
        val wallBadge = (bar.getChildAt(1) as FrameLayout).getChildAt(1) as TextView
        TestSupport.waitUntil(what = "badge on the Wall tab") { wallBadge.visibility == View.VISIBLE }
        assertEquals(count.toString(), wallBadge.text.toString())

        bar.getChildAt(1).performClick()
        Main.waitTitle(a, "Wall")
        assertEquals(1, bar.getCurrentTabIndex())
        assertTrue(Main.rows(a).adapter!!.itemCount > 0)

        Main.open(a, "intern-link:v3/view/page/talks")
        Main.waitTitle(a, "Talks")
        a.onBackPressed()
        assertEquals("Wall", Main.top(a).basePage?.title)
        a.onBackPressed()
        Main.waitTitle(a, Main.HOME)
        assertEquals(0, bar.getCurrentTabIndex())
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
