/*
 * Renders a percentage particle as "N%" text over a horizontal progress bar, both in the value
 * colour.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsPercentageParticle
import nl.brileto.designtest.structure.Widget

/** "75%" with a bar filled to the percentage (limited to 0 - 100). */
object PercentageParticle {
    fun getView(context: Context, item: DataStructureClassiStatsPercentageParticle, widget: Widget): View {
        val color = ParticleView.valueColor(item, widget)
        // Clamped first, then rounded: 137.6 gives 100, -5 gives 0 and 74.5 gives 75, so the text
        // and the bar always agree on a whole value from 0 to 100.
        val percentage = Math.round(Math.min(Math.max(item.percentage, 0.0), 100.0)).toInt()
        val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = percentage
            progressTintList = ColorStateList.valueOf(color.toInt())
        }
        return ParticleView.build(context, item, widget, ParticleView.valueText(context, "$percentage%", color), bar)
    }
}
