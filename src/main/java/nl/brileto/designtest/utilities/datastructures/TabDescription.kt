/*
 * Reads each field once, at construction. A missing title or icon becomes an empty string, link
 * comes from optLink, and badge comes from getOptionalInt as a nullable Int.
 */
package nl.brileto.designtest.utilities.datastructures

import nl.brileto.designtest.extensions.getOptionalInt
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.structure.Link
import org.json.JSONObject

/**
 * One bottom tab of the authentication result: {title, icon, link, badge?}.
 */
class TabDescription(obj: JSONObject) {
    val title: String = obj.optString("title", "")
    val icon: String = obj.optString("icon", "")
    val link: Link = obj.optLink("link")
    val badge: Int? = obj.getOptionalInt("badge")
}
