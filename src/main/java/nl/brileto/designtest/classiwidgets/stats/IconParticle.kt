/*
 * Renders an icon particle: a 32 dp icon in the value colour, which ParticleView places under the
 * title.
 */
package nl.brileto.designtest.classiwidgets.stats

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsIconParticle
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.structure.Widget

/** The icon in the particle's colour under the title. */
object IconParticle {
    fun getView(context: Context, item: DataStructureClassiStatsIconParticle, widget: Widget): View {
        // The view's box and the drawn icon both use 32 dp, so the icon fills its space exactly.
        val size = context.convertDpToPixel(32f)
        val icon = ImageHolder(context, null).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setIcon(item.icon, 32, ParticleView.valueColor(item, widget))
        }
        return ParticleView.build(context, item, widget, icon)
    }
}
