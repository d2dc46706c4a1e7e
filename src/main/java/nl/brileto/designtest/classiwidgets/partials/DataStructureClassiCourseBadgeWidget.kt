/*
 * Parses one course row from JSON at construction; missing strings become empty and the link comes
 * from optLink.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import org.json.JSONObject

/**
 * A course row: title, subtitle, image and an optional badge (e.g. the number of new items).
 */
class DataStructureClassiCourseBadgeWidget(val obj: JSONObject) {
    /**
     * Badge holds only the badge text, and a badge object without a title gives an empty string.
     */
    class Badge(obj: JSONObject) {
        val title: String = obj.getStringWithDefault("title", "", false)
    }

    val title = obj.getStringWithDefault("title", "")
    val subtitle = obj.getStringWithDefault("subtitle", "")
    val image = obj.getStringWithDefault("image", "")
    val link = obj.optLink("link")
    /** No badge object (or JSON null) hides the badge. */
    val badge: Badge? = obj.optJSONObject("badge")?.let { Badge(it) }
    /** Unset colours fall back to the contrast colour in the widget. */
    val badge_style = obj.optWidgetStyle("badge_style")
}
