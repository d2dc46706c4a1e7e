/*
 * Holds a scan widget's JSON settings: the title with its style, an optional icon, and the link
 * with the parameter name a scanned code is sent under.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * A scanner in the page: a scanned code is put in link's parameters under submit_name and the
 * link is opened.
 */
class DataStructureClassiScanWidget(val obj: JSONObject) {
    class Icon(obj: JSONObject) {
        val icon: String = obj.getStringWithDefault("icon", "")
        /** null: the text colour. */
        val color: AppColor? = obj.optColor("color")
    }

    val title = obj.getStringWithDefault("title", "")
    val title_style = obj.optWidgetStyle("title_style")
    /**
     * Null when the JSON has no "icon" object, so no Icon is built.
     */
    val icon: Icon? = obj.optJSONObject("icon")?.let { Icon(it) }
    val link = obj.optLink("link")
    /**
     * A missing submit_name sends the code under "code".
     */
    val submit_name = obj.getStringWithDefault("submit_name", "code")
}
