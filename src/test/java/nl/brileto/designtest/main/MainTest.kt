/*
 * Runs the main screen end to end against the local backend under Robolectric. Each test logs in
 * and starts the screen through Main.start, then acts on tabs, rows, dialogs and links. Pages load
 * asynchronously, so the tests wait for titles or row counts before they assert. The @After hook
 * destroys every screen a test started, so none keeps taking bus events later on. Backend data
 * outlives a single test in the same JVM, so counts that depend on it are read back from the
 * server. The classi theme flag is global and is reset in a finally block.
 */
package nl.brileto.designtest.main

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import nl.brileto.designtest.AppController
import nl.brileto.designtest.LoadPageDoRequestCallback
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.SearchTextWatcher
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.classiwidgets.ClassiCourseBadgeWidget
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.elements.FlowLayout
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.Async
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Main screen, pages, links and the page cache, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    @After
    fun close() = Main.closeAll()


    /** Tabs from the login answer, a badge from the open-app call, back from a pushed page to tab 0 and out. */
    @Test
    fun tabsBadgeAndBackToTheFirstTabAndOut() {
        // Started here because the two calls below run before Main.start would start it.
        TestSupport.startBackend()
        // bram reacts on a post, so anna's open-app answer counts a reaction for the Wall tab.
        Main.call { RestClient.getDefaultConnection().loginWithCredentials("bram", "canal7", it) }
        // A reaction posted by the second user is what gives the first user a badge count above
        // zero.
        Main.call { RestClient.getDefaultConnection().post("v3/react/post1", FormData().apply { put("message", "Hello") }, it) }

        val a = Main.start()
        // The count is the server's (other tests of this JVM may have reacted too).
        val openApp = Main.call { RestClient.getDefaultConnection().get("v3/view/openapp", FormData(), it) }
        // The badge sits on the link of the first action in the open-app answer, and the Wall tab
        // shows this same number.
        val count = openApp.getJSONArray("actions").getJSONObject(0).getJSONObject("link").getInt("badge")
        assertTrue(count > 0)
        val bar = a.getTabManager()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(4, bar.childCount)
        // Each tab is a FrameLayout whose second child is the badge TextView; tab index 1 is Wall.
        val wallBadge = (bar.getChildAt(1) as FrameLayout).getChildAt(1) as TextView
        TestSupport.waitUntil(what = "badge on the Wall tab") { wallBadge.visibility == View.VISIBLE }
        assertEquals(count.toString(), wallBadge.text.toString())

        // The drawer shows the navigation page; its links start a new stack on top of the tab.
        val drawer = a.supportFragmentManager.findFragmentById(R.id.left_drawer) as PageFragment
        TestSupport.waitUntil(what = "drawer page") { drawer.basePage?.title == "Anna de Vries" }
        // The drawer's second widget opens its own link, the way its row passes it on a tap.
        drawer.getCurrentActiveWidgets()[1].let { it.openLink((it as ClassiCourseBadgeWidget).data.link) }
        Main.waitTitle(a, "Talks")
        // newStack marks a page opened from the drawer, and one back press then returns to the
        // tab's root page.
        assertTrue(Main.top(a).newStack)
        a.onBackPressed()
        Main.waitTitle(a, Main.HOME)

        bar.getChildAt(1).performClick()
        Main.waitTitle(a, "Wall")
        assertEquals(1, bar.getCurrentTabIndex())
        // The Wall page has to list at least one row once it has loaded.
        assertTrue(Main.rows(a).adapter!!.itemCount > 0)

        Main.open(a, "intern-link:v3/view/page/talks")
        Main.waitTitle(a, "Talks")
        // The header back button pops the pushed page. The Wall title is checked at once, without
        // a wait.
        Main.top(a).view!!.findViewById<View>(R.id.header_back_img_holder).performClick()
        assertEquals("Wall", Main.top(a).basePage?.title)
        a.onBackPressed()
        Main.waitTitle(a, Main.HOME)
        assertEquals(0, bar.getCurrentTabIndex())
        // On the first tab's root page, one more back press finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)

        // The drawer flavour leaves a navigation tab out of the bar: the bar's third tab opens Talks.
        try {
            // The given tabs are copied into a list so that the Menu tab can be put in at index 2,
            // and the theme is switched to classi. The bar still holds four children afterwards.
            val d = Main.start { auth ->
                val given = auth.getJSONArray("tabs")
                val tabs = (0 until given.length()).map { given.get(it) }.toMutableList()
                tabs.add(2, JSONObject().put("title", "Menu").put("icon", "md-menu").put("link", "intern-action:navigation"))
                auth.put("theme", "classi").put("tabs", JSONArray(tabs))
            }
            assertEquals(4, d.getTabManager().childCount)
            d.getTabManager().getChildAt(2).performClick()
            Main.waitTitle(d, "Talks")
        } finally {
            // The classi flag stays set after the activity is gone, so it is reset even when an
            // assertion above fails.
            AppController.is_classi = false
        }
    }


    /** A page's widgets listed, its header and float button, search, and retry after a failed load. */
    @Test
    fun widgetsHeaderSearchAndRetry() {
        val a = Main.start()
        val home = Main.top(a).view!!
        // Tab group 0 of the home page: 9 page badges and 10 actions; group "more" is tab group 1.
        TestSupport.waitUntil(what = "home rows") { Main.rows(a).adapter?.itemCount == 19 }
        assertEquals(Main.HOME, home.findViewById<TextView>(R.id.header_title).text.toString())
        // The title row shows the top bar colour (#1565c0) with the title in the top bar text colour.
        fun titleRow(v: View) = (v.findViewById<View>(R.id.header_background_title).background as ColorDrawable).color
        assertEquals(0xff1565c0.toInt(), titleRow(home))
        assertEquals(Color.WHITE, home.findViewById<TextView>(R.id.header_title).currentTextColor)
        // The home page shows both the floating button menu and the right-hand header holder.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bottom_float_button_menu).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.header_right_top_holder).visibility)

        // In-page tabs: each tab shows the page of its link under the header.
        Main.open(a, "intern-link:v3/view/page/talks")
        Main.waitTitle(a, "Talks")
        assertEquals(0xff1565c0.toInt(), titleRow(Main.top(a).view!!))
        val tabs = Main.top(a).view!!.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        // Selecting tab 1 loads that tab's page into inpageTabPage, while Talks stays the page on
        // top.
        tabs.getTabAt(1)!!.select()
        TestSupport.waitUntil(what = "floor map tab") { Main.top(a).inpageTabPage?.title == "Floor map" }

        Main.open(a, "intern-link:v3/view/page/search")
        Main.waitTitle(a, "Search")
        val field = Main.top(a).view!!.findViewById<EditText>(R.id.header_search_field)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals("Search talks and speakers", field.hint.toString())
        // Typing triggers the SearchTextWatcher, which asks the server. The wait is on the single
        // row that the backend returns for this query.
        field.setText("keynote")
        TestSupport.waitUntil(what = "search result") { Main.rows(a).adapter?.itemCount == 1 }
        // A result opens its page; back on the search page, whose header is set again, a keystroke searches once.
        Main.rows(a).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Main.waitTitle(a, "Talks")
        a.onBackPressed()
        Main.waitTitle(a, "Search")
        // Only one SearchTextWatcher on the field shows that setting the header again did not add
        // a second one.
        assertEquals(1, shadowOf(field).watchers.count { it is SearchTextWatcher })

        val server = RestClient.baseUrl
        // Pointing the client at a closed port makes the stats page fail and show a snackbar. The
        // real base URL is put back before Retry, so the second try succeeds.
        RestClient.baseUrl = "http://localhost:1/"
        Main.open(a, "intern-link:v3/view/page/stats")
        // The failed page is held on to, because its snackbar is what offers the retry.
        val failed = Main.top(a)
        TestSupport.waitUntil(what = "error snackbar") { failed.snackbar != null }
        RestClient.baseUrl = server
        // The snackbar's action is found by its text.
        Main.withText(failed.snackbar!!.view, "Retry")!!.performClick()
        Main.waitTitle(a, "Statistics")
        assertTrue(Main.rows(a).adapter!!.itemCount > 0)
    }


    /**
     * Robolectric's most recently shown dialog. The helpers below act on whatever dialog the last
     * tap opened.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The right-hand (save) button of a dialog's MenuBar. */
    private fun save(d: Dialog) = ((d.findViewById<MenuBar>(R.id.menu).getChildAt(2) as LinearLayout).getChildAt(0)).performClick()

    /**
     * The dialog shows the server's reply in its subtitle, and the wait lasts until it reads
     * exactly message.
     */
    private fun waitResult(message: String) = TestSupport.waitUntil(what = "result '$message'") {
        dialog().findViewById<TextView>(R.id.subtitle)?.text?.toString() == message
    }

    /** A tapped row opens its page; the intern actions do what they say. */
    @Test
    fun linksOpenPagesAndInternActionsRun() {
        val a = Main.start()
        // click goes through the RecyclerView row, unlike tap, so the row's own click handling is
        // tested as well.
        Main.click(a, "Wall")
        Main.waitTitle(a, "Wall")
        Main.open(a, "intern-action:back")
        Main.waitTitle(a, Main.HOME)

        // More switches the home page to tab group 1, whose one row is Back to the start.
        Main.tap(a, "More")
        TestSupport.waitUntil(what = "tab group 1") { Main.rows(a).adapter?.itemCount == 1 }
        Main.tap(a, "Back to the start")
        TestSupport.waitUntil(what = "tab group 0") { Main.rows(a).adapter?.itemCount == 19 }

        // "Top" sits far down the list: its tap brings the first row back into view.
        Main.click(a, "Top")
        val layout = Main.rows(a).layoutManager as LinearLayoutManager
        TestSupport.waitUntil(what = "first row") { layout.findFirstVisibleItemPosition() == 0 }

        // An unknown intern action shows an alert that names the action, and nothing is opened.
        Main.open(a, "intern-action:no-such-action")
        TestSupport.idle()
        assertEquals("Action Link type no-such-action not implemented", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        Main.tap(a, "Log out")
        // Logging out starts the login screen and clears the stored token.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(SessionManager.getInstance().hasToken())
    }

    /** Alert, note editor, tags, inline submit and reaction reach their results. */
    @Test
    fun dialogsAndSubmitsReachTheirResults() {
        val a = Main.start()
        Main.tap(a, "Opening hours")
        TestSupport.idle()
        assertEquals("The venue opens at 08:30.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The alert is dismissed so that the dialogs opened next are the latest ones.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        Main.tap(a, "My notes")
        // The note editor is the latest dialog. Saving posts the note, and the dialog then shows
        // the server's reply.
        dialog().findViewById<EditText>(R.id.edit_note).setText("Bring a laptop")
        save(dialog())
        waitResult("Saved value: Bring a laptop")
        // Reading the home page back from the server shows that the note was stored there, not
        // only shown.
        val home = Main.call { RestClient.getDefaultConnection().get("v3/view/page/home", FormData(), it) }
        assertTrue(home.toString().contains("Bring a laptop"))

        Main.tap(a, "Topics")
        // The tag objects are read from the badge's link, so the click below can be seen to change
        // those same objects.
        val tags = Main.badge(a, "Topics").data.link.tags
        assertFalse(tags[0].currentSelected)
        ((dialog().findViewById<FlowLayout>(R.id.tag_group).getChildAt(0) as FrameLayout).getChildAt(0)).performClick()
        assertTrue(tags[0].currentSelected)
        save(dialog())
        // The subtitle is checked with contains, because it may list more than this one tag value.
        TestSupport.waitUntil(what = "tags saved") { dialog().findViewById<TextView>(R.id.subtitle)?.text?.contains("topic_ai: true") == true }
        val stored = Main.call { RestClient.getDefaultConnection().get("v3/view/page/home", FormData(), it) }
        // The stored page must now carry the first tag with current_value true.
        assertTrue(stored.toString().contains(""""submit_name":"topic_ai","title":"AI","current_value":true"""))

        Main.tap(a, "Send feedback")
        waitResult("Saved feedback: I like this event")

        Main.open(a, "intern-link:v3/view/page/post1")
        Main.waitTitle(a, "Post")
        // The reaction widget is found by its type name. Its row has to be scrolled into view
        // before the widget has a view to click.
        val reaction = Main.top(a).getCurrentActiveWidgets().first { it.widgetType == "EiReactionWidget" }
        Main.rows(a).scrollToPosition(Main.top(a).getCurrentActiveWidgets().indexOf(reaction))
        TestSupport.waitUntil(what = "reaction row") { reaction.view != null }
        reaction.view!!.performClick()
        dialog().findViewById<EditText>(R.id.popup_main_content).setText("Great post")
        save(dialog())
        waitResult("Your reaction is posted as Anna de Vries")
    }


    /**
     * Builds a minimal successful page answer: status 1, with the same hash both at the top level
     * and on the page.
     */
    private fun answer(title: String, hash: String) = JSONObject().put("status", 1).put("hash", hash)
            .put("page", JSONObject().put("title", title).put("hash", hash))

    /** What the hash and the cache entry's timeout decide about showing, caching and asking the server. */
    @Test
    fun hashAndCacheRules() {
        // Cache timeouts are compared in whole seconds since the epoch.
        val now = System.currentTimeMillis() / 1000
        // An entry 100 s old with a 60 s limit must reload, one 10 s old must not, and a timeout
        // of -1 reloads even with a limit of 0.
        assertTrue(Async.CacheObject("", now - 100).shouldReloadOnPage(60))
        assertFalse(Async.CacheObject("", now - 10).shouldReloadOnPage(60))
        assertTrue(Async.CacheObject("", -1).shouldReloadOnPage(0))

        val a = Main.start()
        Main.open(a, "intern-link:v3/view/page/wall")
        Main.waitTitle(a, "Wall")
        val page = Main.top(a)
        val wall = page.getLink()!!
        val serverHash = page.basePage!!.hashcode
        assertTrue(serverHash.isNotEmpty())
        // The cache holds the raw JSON of the loaded page, with the server's hash at the top
        // level.
        assertEquals(serverHash, JSONObject(Async.getContent(wall)!!.jsonObject).getString("hash"))

        // The same non-empty hash keeps the page shown; another hash replaces it.
        LoadPageDoRequestCallback(page, wall, serverHash, PageFragment.LoadSettings(), FormData()).success(answer("Changed", serverHash))
        TestSupport.idle()
        assertEquals("Wall", page.basePage!!.title)
        // A different hash makes the callback replace the page with the one titled Changed.
        LoadPageDoRequestCallback(page, wall, serverHash, PageFragment.LoadSettings(), FormData()).success(answer("Changed", "other"))
        TestSupport.waitUntil(what = "changed page") { page.basePage!!.title == "Changed" }
        // Only intern links are cached.
        val action = Link.applyString("intern-action:whatever")
        // The callback runs for an action link too, and the cache still holds nothing for it
        // afterwards.
        LoadPageDoRequestCallback(page, action, "", PageFragment.LoadSettings(), FormData()).success(answer("Action", "x"))
        assertNull(Async.getContent(action))

        // A cached page shows at once; with timeout -1 the server is asked, and a new hash replaces it.
        Async.setContent(wall, Async.CacheObject(answer("Cached", "old").toString(), -1))
        page.loadLink(wall)
        TestSupport.idle()
        // The wait is only on the final Wall title; the short-lived Cached title is not checked.
        TestSupport.waitUntil(what = "cached, then the server's page") { page.basePage!!.title == "Wall" }
        // The server's hash equals the cached one: the cached page stays.
        Async.setContent(wall, Async.CacheObject(answer("Cached", serverHash).toString(), -1))
        page.loadLink(wall)
        // idle lets the cached page show first. The check again after a second shows that the
        // server's answer, carrying the same hash, left it in place.
        TestSupport.idle()
        assertEquals("Cached", page.basePage!!.title)
        Thread.sleep(1000)
        TestSupport.idle()
        assertEquals("Cached", page.basePage!!.title)
        // A timeout still ahead means no request at all.
        Async.setContent(wall, Async.CacheObject(answer("Fresh", "new").toString(), now + 600))
        page.loadLink(wall)
        Thread.sleep(1000)
        TestSupport.idle()
        assertEquals("Fresh", page.basePage!!.title)

        // A preloaded error answer holds no page: the link is asked of the server, whose message shows.
        val missing = Link.apply(JSONObject("""{"url": "intern-link:v3/view/page/nosuch", "preloading": true}"""))
        Async.addToQueue(missing, a)
        TestSupport.waitUntil(what = "preloaded error") { Async.getContent(missing) != null }
        Main.open(a, "intern-link:v3/view/page/nosuch")
        TestSupport.waitUntil(what = "error snackbar") { Main.top(a).snackbar != null }
        // The server's error message appears in the snackbar of the page that was opened.
        assertTrue(Main.withText(Main.top(a).snackbar!!.view, "No page nosuch") != null)
    }
}
