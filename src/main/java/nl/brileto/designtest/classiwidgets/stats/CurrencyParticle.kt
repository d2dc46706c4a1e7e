/*
 * Renders a currency particle under its title, as the sign followed by the amount.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.view.View
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsCurrencyParticle
import nl.brileto.designtest.structure.Widget

/** The currency sign and the amount with two decimals in the device's locale, e.g. "€ 12,50". */
object CurrencyParticle {
    fun getView(context: Context, item: DataStructureClassiStatsCurrencyParticle, widget: Widget): View {
        // %.2f rounds to two decimals with the default locale's separator, so 12.5 becomes "12.50"
        // or "12,50"; a space sits between the sign and the number.
        val text = "${item.currency} ${String.format("%.2f", item.amount)}"
        return ParticleView.build(context, item, widget, ParticleView.valueText(context, text, ParticleView.valueColor(item, widget)))
    }
}
