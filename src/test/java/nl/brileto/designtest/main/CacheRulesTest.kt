package nl.brileto.designtest.main

import nl.brileto.designtest.LoadPageDoRequestCallback
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.Async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {

    private fun answer(title: String, hash: String) = JSONObject().put("status", 1).put("hash", hash)
            .put("page", JSONObject().put("title", title).put("hash", hash))

    /** What the hash and the cache entry's timeout decide about showing, caching and asking the server. */
    @Test
    fun hashAndCacheRules() {
        val now = System.currentTimeMillis() / 1000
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
        assertEquals(serverHash, JSONObject(Async.getContent(wall)!!.jsonObject).getString("hash"))

        // The same non-empty hash keeps the page shown; another hash replaces it.
        LoadPageDoRequestCallback(page, wall, serverHash, PageFragment.LoadSettings(), FormData()).success(answer("Changed", serverHash))
        TestSupport.idle()
        assertEquals("Wall", page.basePage!!.title)
        LoadPageDoRequestCallback(page, wall, serverHash, PageFragment.LoadSettings(), FormData()).success(answer("Changed", "other"))
        TestSupport.waitUntil(what = "changed page") { page.basePage!!.title == "Changed" }
        // Only intern links are cached.
        val action = Link.applyString("intern-action:whatever")
        LoadPageDoRequestCallback(page, action, "", PageFragment.LoadSettings(), FormData()).success(answer("Action", "x"))
        assertNull(Async.getContent(action))

        // A cached page shows at once; with timeout -1 the server is asked, and a new hash replaces it.
        Async.setContent(wall, Async.CacheObject(answer("Cached", "old").toString(), -1))
        page.loadLink(wall)
        TestSupport.idle()
        TestSupport.waitUntil(what = "cached, then the server's page") { page.basePage!!.title == "Wall" }
        // The server's hash equals the cached one: the cached page stays.
        Async.setContent(wall, Async.CacheObject(answer("Cached", serverHash).toString(), -1))
        page.loadLink(wall)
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
    }
}
