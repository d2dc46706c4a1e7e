/*
 * Reads one polygon point; a missing x or y counts as 0.
 */
package nl.brileto.designtest.eiwidgets.partials

import org.json.JSONObject

/** A point in percent (0 - 100) of the image's width (x) and height (y). */
class DataStructureEiInteractiveMapCoordinate(val obj: JSONObject) {
    val x = obj.optDouble("x", 0.0)
    val y = obj.optDouble("y", 0.0)
}
