/*
 * Reads an interactive map from JSON: the image url, the button text, and every entry of "shapes"
 * as a shape, kept in JSON order.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getStringWithDefault
import org.json.JSONObject

/**
 * An image (url) with tappable shapes drawn over it; button_title is the bottom sheet's button
 * text ("" = the app's default).
 */
class DataStructureEiInternactiveMapWidget(val obj: JSONObject) {
    val url = obj.getStringWithDefault("url", "")
    val buttonTitle = obj.getStringWithDefault("button_title", "")
    val shapes = obj.getJSONObjectArray("shapes").map { DataStructureEiInteractiveMapShape(it) }
}
