/*
 * Reads a reaction row's hint text and its two editor links from JSON.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import org.json.JSONObject

/**
 * The "write a reaction" row: title is the field's hint, link opens the reaction editor,
 * photo_link (optional) the same editor starting with the image picker.
 */
class DataStructureEiReactionWidget(val obj: JSONObject) {
    val link = obj.optLink("link")
    val photoLink = obj.optLink("photo_link")
    val title = obj.getStringWithDefault("title", "")
}
