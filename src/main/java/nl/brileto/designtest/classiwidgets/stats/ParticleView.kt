/*
 * Shared by all particle builders: each one computes its value view and hands it to build, which
 * stacks the title and the values in one centred column. valueColor and valueText give every
 * particle the same colour fallback and text size.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nl.brileto.designtest.classiwidgets.ClassiStatsScrollWidget
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsParticle
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AppColor

/**
 * Builds one stats column in code: the two-line title on top, then the value view (a big text
 * in the particle's colour, or the base colour when it has none).
 */
internal object ParticleView {
    fun valueColor(item: DataStructureClassiStatsParticle, widget: Widget): AppColor = item.color ?: AppColor.baseColor(widget)

    /**
     * The values are added below the title in the order given, e.g. the percentage text and then
     * its bar.
     */
    fun build(context: Context, item: DataStructureClassiStatsParticle, widget: Widget, vararg values: View): View {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val title = TextView(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
        ClassiStatsScrollWidget.titleLineStyle(title, item.title, AppColor.textColor(widget))
        // Set after the styling call, so the title sits at the bottom of its box whatever gravity
        // that call leaves behind.
        title.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        column.addView(title)
        values.forEach { column.addView(it) }
        return column
    }

    fun valueText(context: Context, text: String, color: AppColor): TextView = TextView(context).apply {
        this.text = text
        // 24 sp, since TextView.textSize takes scaled pixels.
        textSize = 24f
        gravity = Gravity.CENTER_HORIZONTAL
        setTextColor(color.toInt())
    }
}
