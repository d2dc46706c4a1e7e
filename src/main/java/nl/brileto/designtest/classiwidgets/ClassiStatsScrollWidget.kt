/*
 * Builds a horizontal strip of stat items whose widths depend on the recycler's width, so
 * everything is laid out in setRecyclerSize and not in configureView. Each call clears the stats
 * LinearLayout and rebuilds it. It picks a view builder by particle type and falls back to a text
 * view showing "Unknown". Item width and the left margin come from the holder width and the item
 * count, so three or fewer items are centred and longer lists look scrollable. The companion
 * helper formats a two-line, bottom-aligned title.
 */
package nl.brileto.designtest.classiwidgets

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import nl.brileto.designtest.R
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsAmountParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsCurrencyParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsIconParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsNumberParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsPercentageParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiStatsScrollWidget
import nl.brileto.designtest.classiwidgets.stats.AmountParticle
import nl.brileto.designtest.classiwidgets.stats.CurrencyParticle
import nl.brileto.designtest.classiwidgets.stats.IconParticle
import nl.brileto.designtest.classiwidgets.stats.NumberParticle
import nl.brileto.designtest.classiwidgets.stats.PercentageParticle
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.extensions.updateLinearLayoutParams
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AppColor

import org.jetbrains.anko.textColor
import org.json.JSONObject

class ClassiStatsScrollWidget(val obj: JSONObject, parent: Node?): Widget(obj, parent){

    /**
     * Holds the parsed particles; their order is the display order.
     */
    val data = DataStructureClassiStatsScrollWidget(obj)
    override fun viewResourceIdentifier(): Int {
        return R.layout.classi_stats_scroll_widget
    }

    /**
     * Left empty because item widths are only known once setRecyclerSize supplies the width.
     */
    override fun configureView(view: View){

    }

    override fun setRecyclerSize(width: Int, height: Int, before: List<Widget>, after: List<Widget>, view: View) {
        super.setRecyclerSize(width, height, before, after, view)

        val context = view.context
        // The recycler width minus 20 dp converted to pixels.
        val holderWidth = width - context.convertDpToPixel(20f)
        // More than three items: show three and a half per width so the row looks scrollable
        val divisor = if(data.statsItems.size > 3){
            // With a 700 px holder, each item is 200 px, so three and a half fit on screen.
            2.0/7
        }else{
            // With a 700 px holder, each of up to three items is 233 px.
            1.0/3
        }
        val sizePerItem = (holderWidth * divisor).toInt()
        // Removing old children first keeps repeated size calls from duplicating items.
        view.findViewById<LinearLayout>(R.id.stats).removeAllViews()
        data.statsItems.map { item ->
            val itemView = when(item){
                is DataStructureClassiStatsAmountParticle -> AmountParticle.getView(view.context, item, this)
                is DataStructureClassiStatsPercentageParticle -> PercentageParticle.getView(view.context, item, this)
                is DataStructureClassiStatsIconParticle -> IconParticle.getView(view.context, item, this)
                is DataStructureClassiStatsNumberParticle -> NumberParticle.getView(view.context, item, this)
                is DataStructureClassiStatsCurrencyParticle -> CurrencyParticle.getView(view.context, item, this)
                else -> {
                    // Particles of any other subtype show this placeholder text instead of
                    // failing.
                    val textView = TextView(view.context)
                    textView.text = unknownErrorMessage()
                    textView
                }
            }

            // Every item gets the same computed width and fills the strip's height.
            itemView.updateLinearLayoutParams(sizePerItem, LinearLayout.LayoutParams.MATCH_PARENT)

            view.findViewById<LinearLayout>(R.id.stats).addView(itemView)
        }

        // Center rows with fewer than three items
        if(data.statsItems.size <= 3) {
            val params = view.findViewById<LinearLayout>(R.id.stats).layoutParams as FrameLayout.LayoutParams
            // With a 600 px holder and two 200 px items, the margin is 1 * 100 = 100 px. One item
            // gets 200 px and an empty list gets 300 px, which splits the unused width evenly.
            params.leftMargin = (3 - data.statsItems.size) * (holderWidth / 6)
            view.findViewById<LinearLayout>(R.id.stats).layoutParams = params
        }else{
            val params = view.findViewById<LinearLayout>(R.id.stats).layoutParams as FrameLayout.LayoutParams
            // Resets a margin a previous call may have set when the list was shorter.
            params.leftMargin = 0
            view.findViewById<LinearLayout>(R.id.stats).layoutParams = params
        }
    }

    private fun unknownErrorMessage(): String{
        return "Unknown"
    }

    companion object {
        fun titleLineStyle(textView: TextView, text: String, color: AppColor? = null){
            textView.text = text
            // Fixing two lines keeps titles the same height; the color is applied only when one is
            // given.
            textView.setLines(2)
            color?.toInt()?.let{ textColor ->
                textView.textColor = textColor
            }
            // A 0.8 line-spacing multiplier tightens the two lines, and bottom gravity puts a
            // one-line title on the lower line.
            textView.setLineSpacing(0f, 0.8f)
            textView.setGravity(Gravity.BOTTOM)
        }
    }
}
