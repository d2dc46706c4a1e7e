/*
 * Builds a dialog title bar as one horizontal row of three children: a strip of icon buttons, a
 * title that takes the leftover width, and a second strip. The children are created once in init.
 * Each update call then paints the bar from a MenuStructure and rebuilds both strips, so it can be
 * called again whenever the title, colours or buttons change.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.extensions.setRipple
import nl.brileto.designtest.utilities.AppColor

/**
 * A dialog's title bar: buttons on the left, the title, buttons on the right.
 */
class MenuBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Everything update needs, in one value. textColor also tints the button icons, and the two
     * background colours feed each button's ripple.
     */
    class MenuStructure(val textColor: AppColor,
                        val backgroundColor: AppColor,
                        val activeBackgroundColor: AppColor,
                        val title: String,
                        val leftIcons: List<MenuButton>,
                        val rightIcons: List<MenuButton>)

    class MenuButton(val icon: String, val callback: () -> Unit)

    private val left = LinearLayout(context)
    private val title = TextView(context)
    private val right = LinearLayout(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.convertDpToPixel(56f)
        title.textSize = 18f
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        title.setPadding(context.convertDpToPixel(8f), 0, context.convertDpToPixel(8f), 0)
        addView(left)
        /**
         * A width of zero with weight 1 gives the title all the width the strips leave. A long
         * title then ends in an ellipsis instead of pushing the right strip off the bar.
         */
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(right)
    }

    fun update(structure: MenuStructure) {
        setBackgroundColor(structure.backgroundColor.toInt())
        title.text = structure.title
        title.setTextColor(structure.textColor.toInt())
        fill(left, structure.leftIcons, structure)
        fill(right, structure.rightIcons, structure)
    }

    private fun fill(holder: LinearLayout, buttons: List<MenuButton>, structure: MenuStructure) {
        // The strip is cleared first so that a repeated update does not append a second set of
        // buttons.
        holder.removeAllViews()
        val size = context.convertDpToPixel(48f)
        for (button in buttons) {
            val image = ImageHolder(context, null)
            image.scaleType = android.widget.ImageView.ScaleType.CENTER
            image.setIcon(button.icon, 24, structure.textColor)
            image.setRipple(structure.backgroundColor, structure.activeBackgroundColor)
            image.setOnClickListener { button.callback() }
            holder.addView(image, LayoutParams(size, size))
        }
    }
}
