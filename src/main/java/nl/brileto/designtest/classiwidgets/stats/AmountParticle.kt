/*
 * Renders an amount particle under its title, as a fraction or as a lone number.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.view.View
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsAmountParticle
import nl.brileto.designtest.structure.Widget

/** "amount/total", or the amount alone when there is no total. */
object AmountParticle {
    fun getView(context: Context, item: DataStructureClassiStatsAmountParticle, widget: Widget): View {
        // E.g. amount 3 and total 10 give "3/10"; a total of 0 or below gives "3".
        val text = if (item.total > 0) "${item.amount}/${item.total}" else item.amount.toString()
        return ParticleView.build(context, item, widget, ParticleView.valueText(context, text, ParticleView.valueColor(item, widget)))
    }
}
