/*
 * Builds the page tree from server JSON in declaration order: simple settings first, then tabs,
 * groups and sections. The widgets of groups and sections are created with their group or section
 * as parent. Widget types the factory does not know are dropped. formData merges the base node's
 * fields with those of every group widget.
 */
package nl.brileto.designtest.structure

import nl.brileto.designtest.BaseNodePage
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getOptionalBoolean
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.datastructures.PageTab
import org.json.JSONObject

/**
 * A page as the server sends it (README, JSON keys): header settings, in-page tabs, groups of
 * widgets, search sections and float buttons. Widgets are parented to their group, the group to
 * the page, so colours inherit along that line.
 */
class Page(obj: JSONObject, parent: Node?) : BaseNodePage(obj, parent) {

    class Group(obj: JSONObject, page: Page) : Node(obj, page) {
        val identifier: String = obj.getStringWithDefault("identifier", "")
        val title: String = obj.getStringWithDefault("title", "")
        val tabGroup: Int = obj.optInt("tab_group", 0)
        /**
         * mapNotNull drops widgets whose type Widget.create cannot resolve. Each widget's parent
         * is this group, and that is where its groupIdentifier comes from.
         */
        val widgets: List<Widget> = obj.getJSONObjectArray("widgets").mapNotNull { Widget.create(it, this) }
    }

    class Section(obj: JSONObject, page: Page) : Node(obj, page) {
        val nodes: List<Widget> = obj.getJSONObjectArray("nodes").mapNotNull { Widget.create(it, this) }
    }

    class FloatButton(obj: JSONObject) {
        val icon: String = obj.getStringWithDefault("icon", "md-add")
        val link: Link = obj.optLink("link")
    }

    class MenuItem(obj: JSONObject) {
        val icon: String = obj.getStringWithDefault("icon", "")
        val link: Link = obj.optLink("link")
        val floating_android: Boolean = obj.optBoolean("floating_android", false)
    }

    /**
     * Unlike the other settings this is a var, so it can be replaced after parsing.
     */
    var hashcode: String = obj.getStringWithDefault("hash", "")
    val title: String = obj.getStringWithDefault("title", "")
    val subtitle: String = obj.getStringWithDefault("subtitle", "")
    val header_style: String = obj.getStringWithDefault("header_style", "")
    val back_icon: String = obj.getStringWithDefault("back_icon", "")
    val page_mode: String = obj.getStringWithDefault("page_mode", "")
    /**
     * Null when absent, so the caller can tell "not set" from false.
     */
    val search_enabled: Boolean? = obj.getOptionalBoolean("search_enabled")
    val search_hint: String = obj.getStringWithDefault("search_hint", "")
    val progress: Double = obj.optDouble("progress", 0.0)
    /**
     * Shadow is on unless the page turns it off.
     */
    val allow_shadow: Boolean = obj.optBoolean("allow_shadow", true)
    val background_image: String = obj.getStringWithDefault("background_image", "")
    val menu_items: List<MenuItem> = obj.getJSONObjectArray("menu_items").map { MenuItem(it) }
    val cache_timeout: Int = obj.optInt("cache_timeout", 0)
    val scroll_to_top: Boolean = obj.optBoolean("scroll_to_top", false)
    val scroll_to_bottom: Boolean = obj.optBoolean("scroll_to_bottom", false)

    val tabs: List<PageTab> = obj.getJSONObjectArray("tabs").map { PageTab(it) }
    val groups: List<Group> = obj.getJSONObjectArray("groups").map { Group(it, this) }
    /**
     * Section nodes are parented to the section, not to a group, so their groupIdentifier is
     * empty.
     */
    val sections: List<Section> = obj.getJSONObjectArray("sections").map { Section(it, this) }
    /**
     * Must stay below sections, which it reads when the key is absent: sections with 3 and 4 nodes
     * give 7.
     */
    val numberOfResults: Int = obj.optInt("number_of_results", sections.sumOf { it.nodes.size })
    val floatButton: List<FloatButton> = obj.getJSONObjectArray("float_button").map { FloatButton(it) }

    /** True for a page shown inside another screen (the navigation drawer). */
    var sub_page = false

    fun set_sub_page(sub: Boolean) {
        sub_page = sub
    }

    /** Every widget's form fields, in page order. */
    override fun formData(): FormData = super.formData().apply {
        // Only group widgets contribute; section nodes are not walked here.
        groups.forEach { g -> g.widgets.forEach { putAll(it.formData()) } }
    }
}
