/*
 * Reads one map shape: its outline, the title, description, label and link that belong to it, and
 * its optional colours. Each value falls back to false, "" or null when its key is absent.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * A polygon over the map image; highlighted shapes are zoomed into when the image is shown.
 * Colours null: red fill and border.
 */
class DataStructureEiInteractiveMapShape(val obj: JSONObject) {
    val highlight = obj.optBoolean("highlight", false)
    /**
     * The points are kept in JSON order, one coordinate per array entry.
     */
    val polygonCoordinates = obj.getJSONObjectArray("polygon_coordinates").map { DataStructureEiInteractiveMapCoordinate(it) }
    val title = obj.getStringWithDefault("title", "")
    val description = obj.getStringWithDefault("description", "")
    val label = obj.getStringWithDefault("label", "")
    val link = obj.optLink("link")
    val backgroundColor: AppColor? = obj.optColor("background_color")
    val borderColor: AppColor? = obj.optColor("border_color")
}
