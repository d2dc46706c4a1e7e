/*
 * Fields are read once from the JSON object in the constructor, and missing strings become empty.
 * configureView fills the inflated classi_calendar_item_widget layout from those fields each time
 * a view is bound.
 */
package nl.brileto.designtest.classiwidgets

import android.view.View
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.extensions.setAppTextColor
import nl.brileto.designtest.extensions.setTextOrHide
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * One item of a calendar week (a calendar particle): time, title and subtitle beside a bar in
 * the item's colour (the base colour when it has none); a tap opens its link.
 */
class ClassiCalendarItemWidget(val obj: JSONObject, parent: Node?) : Widget(obj, parent) {
    val time = obj.getStringWithDefault("time", "")
    val title = obj.getStringWithDefault("title", "")
    val subtitle = obj.getStringWithDefault("subtitle", "")
    val color = obj.optColor("color")
    val link = obj.optLink("link")

    override fun viewResourceIdentifier(): Int = R.layout.classi_calendar_item_widget

    override fun configureView(view: View) {
        // A stored colour is converted with toInt to the int the view expects, and a missing one
        // is replaced by the base colour.
        view.findViewById<View>(R.id.color_bar).setBackgroundColor((color ?: AppColor.baseColor(this)).toInt())
        view.findViewById<TextView>(R.id.time).setTextOrHide(time)
        // The title is set directly rather than through setTextOrHide, so its view is always kept
        // and is coloured with the app text colour.
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.title).setAppTextColor(AppColor.textColor(this))
        view.findViewById<TextView>(R.id.subtitle).setTextOrHide(subtitle)
        // The whole row is the tap target, and it passes link as optLink returned it.
        view.setOnClickListener { openLink(link) }
    }
}
