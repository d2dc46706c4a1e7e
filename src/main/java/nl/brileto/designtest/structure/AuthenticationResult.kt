/*
 * Reads a JSON response into a tree root holding the menu flag, the tabs, a required page and an
 * optional navigation page, both parented here so they inherit its colors.
 */
package nl.brileto.designtest.structure

import nl.brileto.designtest.AppController
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.utilities.datastructures.TabDescription
import org.json.JSONObject

class AuthenticationResult(obj: JSONObject, parent: Node?): Node(obj, parent) {
    var open_page: Link? = null
    var topLeftMenu: Boolean
    var tabs: List<TabDescription>
    var page: Page
    val navigation: Page?

    init {
        topLeftMenu = obj.optBoolean("top_left_menu", false)
        tabs = obj.getJSONObjectArray("tabs").map { TabDescription(it) }
        val pageobj = obj.getJSONObject("page")
        page = Page(pageobj, this)
        navigation = obj.optJSONObject("navigation")?.let { Page(it, this) }

        // Any other theme clears both global flags; without a "theme" key they keep their earlier
        // values.
        if (obj.has("theme")){
            AppController.is_classi = obj.getString("theme")=="classi"
            AppController.is_eventinsight = obj.getString("theme")=="eventinsight"
        }
    }
}
