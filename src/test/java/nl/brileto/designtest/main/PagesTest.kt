package nl.brileto.designtest.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    /** Job 12: a page's widgets listed, its header and float button, search, and retry after a failed load. */
    @Test
    fun widgetsHeaderSearchAndRetry() {
        val a = Main.start()
        val home = Main.top(a).view!!
        // Tab group 0 of the home page: 9 page badges and 10 actions; group "more" is tab group 1.
        TestSupport.waitUntil(what = "home rows") { Main.rows(a).adapter?.itemCount == 19 }
        assertEquals(Main.HOME, home.findViewById<TextView>(R.id.header_title).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bottom_float_button_menu).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.header_right_top_holder).visibility)

        Main.open(a, "intern-link:v3/view/page/search")
        Main.waitTitle(a, "Search")
        val field = Main.top(a).view!!.findViewById<EditText>(R.id.header_search_field)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals("Search talks and speakers", field.hint.toString())
        field.setText("keynote")
        TestSupport.waitUntil(what = "search result") { Main.rows(a).adapter?.itemCount == 1 }

        val server = RestClient.baseUrl
        RestClient.baseUrl = "http://localhost:1/"
        Main.open(a, "intern-link:v3/view/page/stats")
        val failed = Main.top(a)
        TestSupport.waitUntil(what = "error snackbar") { failed.snackbar != null }
        RestClient.baseUrl = server
        failed.snackbar!!.view.findViewById<View>(R.id.snackbar_action).performClick()
        Main.waitTitle(a, "Statistics")
        assertTrue(Main.rows(a).adapter!!.itemCount > 0)
    }
}
