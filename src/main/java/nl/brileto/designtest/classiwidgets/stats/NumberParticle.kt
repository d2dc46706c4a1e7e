/*
 * Renders a number particle as text under its title.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.view.View
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsNumberParticle
import nl.brileto.designtest.structure.Widget

/** Whole numbers without decimals ("7"), others as given ("7.5"). */
object NumberParticle {
    fun getView(context: Context, item: DataStructureClassiStatsNumberParticle, widget: Widget): View {
        val n = item.number
        // 7.0 equals its floor and prints as "7"; 7.5 does not and keeps Double's own text, "7.5".
        // Negative whole numbers work the same way: -3.0 gives "-3".
        val text = if (n == Math.floor(n)) n.toLong().toString() else n.toString()
        return ParticleView.build(context, item, widget, ParticleView.valueText(context, text, ParticleView.valueColor(item, widget)))
    }
}
