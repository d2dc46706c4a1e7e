/*
 * Reads the timetable widget settings from a JSON object once, when the object is constructed.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.extensions.optColor

import org.json.JSONObject

class DataStructureEiTimetableWidget(val obj: JSONObject) {
    val enableLine = obj.optBoolean("enable_line", false)
    /**
     * optInt returns 0 for a missing key, so start, end, position and block size default to zero.
     */
    val end = obj.optInt("end")
    val lineColor = obj.optColor("line_color")
    val linePosition = obj.optInt("line_position")
    val start = obj.optInt("start")
    val timeBlockColor = obj.optColor("time_block_color")
    val timeBlockSize = obj.optInt("time_block_size")
    val visibleRows = obj.optDouble("visible_rows", 0.0)
}
