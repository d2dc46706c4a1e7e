/*
 * Checks the structure layer under Robolectric. It covers how Link parses prefixed strings and
 * JSON objects, and how AuthenticationResult builds a page whose groups turn type names into
 * widget classes. It also checks how Node colours are inherited up the parent chain, and how
 * FormData keeps insertion order when RestClient encodes it.
 */
package nl.brileto.designtest.structure

import nl.brileto.designtest.RestClient
import nl.brileto.designtest.eiwidgets.EiReactionWidget
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.widgets.MapAddressWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StructureTest {

    @Test
    fun linkStringsAndObjectsGiveTypeTargetAndFields() {
        // Each link string maps to its expected type and target. The target is the text after the
        // prefix, so "multi:" and "intern-alert:" give an empty url. An https string stays whole
        // as External, and the empty string is NoAction.
        val cases = mapOf(
                "intern-link:v3/page/home" to (Link.Types.InternLink to "v3/page/home"),
                "intern-action:opentab_2" to (Link.Types.InternActionLink to "opentab_2"),
                "intern-callback:v3/like/4" to (Link.Types.InternCallback to "v3/like/4"),
                "multi:" to (Link.Types.MultiLink to ""),
                "intern-alert:" to (Link.Types.Alert to ""),
                "https://example.org/a.pdf" to (Link.Types.External to "https://example.org/a.pdf"),
                "" to (Link.Types.NoAction to ""))
        for ((s, expected) in cases) {
            val link = Link.applyString(s)
            assertTrue(s, link.equalsType(expected.first))
            assertEquals(s, expected.second, link.url)
            // full_url always holds the input unchanged, whatever prefix was stripped off into
            // url.
            assertEquals(s, s, link.full_url)
            // In this table isDefined is false only for the NoAction case.
            assertEquals(s, expected.first != Link.Types.NoAction, link.isDefined())
        }
        assertFalse(Link.createNoActionLink().isDefined())
        // The second argument fixes the type, here InternUploadLink for a plain http URL.
        assertTrue(Link.applyString("http://x/up", Link.Types.InternUploadLink).equalsType(Link.Types.InternUploadLink))

        // The object form carries the url plus its extras: parameters, preloading, a save button
        // with its own link, tags, menu items, send-as options, image upload settings and free
        // content.
        val obj = JSONObject("""{"link": {"url": "intern-reaction:", "title": "React",
            "parameters": {"wall": "7"}, "preloading": true, "preloading_time": 60,
            "save_button": {"icon": "md-send", "link": "intern-callback:v3/submit/reaction/7"},
            "tags": [{"submit_name": "t1", "title": "Art", "current_value": true}],
            "items": [{"icon": "md-a", "title": "A", "link": "intern-link:v3/page/a"}],
            "send_as_options": [{"title": "Me", "value": "me"}, {"title": "Team", "value": "team"}],
            "send_as_current_value": "team", "image_submit_name": "photo", "image_upload_link": "intern-upload:v3/upload",
            "content": {"status": 1}}}""")
        val link = obj.optLink("link")
        assertTrue(link.equalsType(Link.Types.Reaction))
        assertEquals("React", link.title)
        assertEquals("7", link.parameters["wall"])
        // parameterData exposes the same parameters as form data.
        assertEquals("7", link.parameterData()["wall"])
        assertTrue(link.preloading)
        assertEquals(60, link.preloading_time)
        // A link without preloading_time reports -1.
        assertEquals(-1, Link.applyString("intern-link:x").preloading_time)
        assertEquals("md-send", link.save_button!!.icon)
        assertTrue(link.save_button!!.link.equalsType(Link.Types.InternCallback))
        assertEquals("Art", link.tags[0].title)
        assertTrue(link.tags[0].isSelected)
        assertEquals("v3/page/a", link.items[0].link.url)
        assertEquals(listOf("me", "team"), link.sendAsOptions.map { it.value })
        assertEquals("team", link.sendAsCurrentValue)
        // The JSON has no image current value, so imageCurrentValue stays null even though
        // image_submit_name is set.
        assertNull(link.imageCurrentValue)
        assertEquals("v3/upload", link.imageUploadLink!!.url)
        assertEquals(1, link.linkContent!!.getInt("status"))

        // The page cache key follows target and parameters.
        val a = Link.applyString("intern-link:v3/page/a")
        // Two links parsed from the same string share a hash. Adding a parameter to one makes the
        // hashes differ, so a page cached for one query is not reused for another.
        assertEquals(a.hash, Link.applyString("intern-link:v3/page/a").hash)
        a.parameters["q"] = "x"
        assertNotEquals(a.hash, Link.applyString("intern-link:v3/page/a").hash)
    }

    @Test
    fun pageMakesWidgetsFromTypeNamesAndColoursInheritThroughParents() {
        // The result JSON holds a base style at the top, a page with one group of three widget
        // entries, and one section node.
        val auth = AuthenticationResult(JSONObject("""{"style": {"base": "#112233"}, "tabs": [],
            "page": {"hash": "h1", "title": "Home", "float_button": [{"icon": "md-add", "link": "multi:"}],
              "groups": [{"identifier": "g1", "widgets": [
                {"type": "MapAddressWidget", "submit_name": "where", "value": "here", "style": {"text_color": "#445566"}},
                {"type": "NoSuchWidget"},
                {"type": "EiReactionWidget", "title": "Say something", "link": "intern-reaction:"}]}],
              "sections": [{"nodes": [{"type": "MapAddressWidget"}]}]}}"""), null)
        val page = auth.page
        assertEquals("h1", page.hashcode)
        assertEquals(1, page.numberOfResults)
        assertTrue(page.floatButton[0].link.equalsType(Link.Types.MultiLink))
        val widgets = page.groups[0].widgets
        // The entry of unknown type NoSuchWidget is dropped, so three entries give two widgets,
        // kept in their JSON order.
        assertEquals(2, widgets.size)
        assertTrue(widgets[0] is MapAddressWidget)
        assertTrue(widgets[1] is EiReactionWidget)
        // Each widget keeps its group's identifier and its JSON type name.
        assertEquals("g1", widgets[1].groupIdentifier)
        assertEquals("EiReactionWidget", widgets[1].widgetType)
        // Page form data collects submit_name and value pairs. Only the MapAddressWidget entry has
        // a submit_name, so it gives the only pair.
        assertEquals(listOf("where" to "here"), page.formData().toList().map { it.name to it.value })

        val w = widgets[0]
        // Reads one colour slot of a node as an ARGB int, so it can be compared with
        // AppColor(...).toInt().
        fun c(n: Node, slot: Node.Colors) = n.colorWithName(slot).toInt()
        assertEquals(AppColor("#112233").toInt(), c(w, Node.Colors.BaseColor))           // from the result, two levels up
        assertEquals(AppColor("#445566").toInt(), c(w, Node.Colors.TextColor))           // own
        assertEquals(AppColor("#333333").toInt(), c(widgets[1], Node.Colors.TextColor))  // default at the root
        assertEquals(AppColor("#112233").toInt(), c(w, Node.Colors.TopBarColor))         // falls back to base
        // An unset icon colour falls back at the node below the root (the page): its text colour, not the widget's.
        assertEquals(AppColor("#333333").toInt(), c(w, Node.Colors.DeselectedIconColor))
        // The selected icon colour comes out white, although no style in the JSON sets it.
        assertEquals(AppColor.white().toInt(), c(w, Node.Colors.SelectedIconColor))
    }

    @Test
    fun formDataKeepsFirstPutOrderAndEncodesInThatOrder() {
        // FormData acts like an insertion-ordered map: putting a name again replaces its value but
        // keeps its first position.
        val data = FormData()
        data.put("b", "1")
        data.put("a", "x y")
        data.put("b", "2")
        // putAll follows the same rule. "a" stays second with its new value "z", and "c" is
        // appended last.
        data.putAll(FormData().apply { put("c", "&"); put("a", "z") })
        assertEquals(listOf("b", "a", "c"), data.toList().map { it.name })
        assertEquals("2", data["b"])
        assertNull(data["d"])
        assertEquals(listOf("b", "a", "c"), data.toMap().keys.toList())
        // The query string follows that order and percent-encodes values, so "&" becomes %26 and
        // cannot split the pair.
        assertEquals("b=2&a=z&c=%26", RestClient.queryStringFromHashmap(data))
    }
}
