/*
 * An image view that draws an icon over an oval background in its own colour; setSettings fixes
 * the circle's size, which onMeasure then uses.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AppColor

/**
 * An icon centred in a filled circle; unless its layout fixes the size, the view is as large as
 * the circle.
 */
class CircleButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * The circle's diameter in pixels. It stays 0 until setSettings runs, so until then measuring
     * follows the normal image-view rules.
     */
    private var diameter = 0

    /** size is the icon's and background_size the circle's, both in dp. */
    class SettingsIcon(val size: Float, val background_size: Float, val icon: String, val circlecolor: AppColor, val iconcolor: AppColor)

    fun setSettings(settings: SettingsIcon) {
        diameter = context.convertDpToPixel(settings.background_size)
        /**
         * CENTER keeps the icon at its own size in the middle instead of scaling it to fill the
         * circle.
         */
        scaleType = ScaleType.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(settings.circlecolor.toInt())
        }
        setImageDrawable(IconFactory.getDrawable(context, settings.icon, settings.size.toInt(), settings.iconcolor))
        /**
         * The diameter may have changed, so the view is measured again.
         */
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (diameter > 0) {
            // resolveSize keeps an exact size set by the parent and caps the diameter at an
            // at-most size.
            setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
