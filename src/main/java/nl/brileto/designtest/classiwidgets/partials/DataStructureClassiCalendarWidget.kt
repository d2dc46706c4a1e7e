/*
 * Reads the settings of the calendar week pager from its JSON object once, at construction, and
 * uses a default for each missing key.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.structure.Widget
import org.json.JSONObject

/**
 * Week pager. Weeks are counted from the current one (0); pages cover min_week up to max_week - 1.
 * Each week is fetched from link with the parameter week; a week without particles shows
 * empty_widgets.
 */
class DataStructureClassiCalendarWidget(val obj: JSONObject) {
    val textWeekCurrent = obj.getStringWithDefault("text_week_current", "This week")
    val textWeekNext = obj.getStringWithDefault("text_week_next", "Next week")
    val textWeekPrevious = obj.getStringWithDefault("text_week_previous", "Last week")
    /** true: the header pairs a week with the one after it; false: with the one before. */
    val future = obj.optBoolean("future", true)
    /**
     * With the defaults -4 and 5, pages run from four weeks back to four weeks ahead, nine pages
     * in all.
     */
    val minWeek = obj.optInt("min_week", -4)
    val maxWeek = obj.optInt("max_week", 5)
    val link = obj.optLink("link")
    /**
     * Entries for which Widget.create returns null are dropped, and these widgets have no parent.
     */
    val emptyWidgets: List<Widget> = obj.getJSONObjectArray("empty_widgets").mapNotNull { Widget.create(it, null) }
}
