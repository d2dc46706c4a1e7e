/*
 * A TextView drawn as a badge: assigning settings replaces its text, colours, background shape and
 * padding all at once.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity

import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.utilities.AppColor

/**
 * A short label on a rounded background, e.g. a count or a tag.
 */
class BadgeIcon(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /** Sizes are in dp: border_width and border_color draw an outline (none when 0 or null). */
    class Settings(val title: String,
                   val background: AppColor,
                   val border_width: Int = 0,
                   val text_color: AppColor = AppColor.white(),
                   val border_color: AppColor? = null,
                   val corner_radius: Float = 100f,
                   val vertical_padding: Float = 0f,
                   val padding: Float = 10f)

    /**
     * Assigning a Settings applies it at once; assigning null only forgets it and leaves the
     * current look as it is.
     */
    var settings: Settings? = null
        set(value) {
            field = value
            if (value != null) apply(value)
        }

    private fun apply(s: Settings) {
        text = s.title
        gravity = Gravity.CENTER
        setTextColor(s.text_color.toInt())
        background = GradientDrawable().apply {
            setColor(s.background.toInt())
            // The 100 dp default is more than half the height of a small badge, and
            // GradientDrawable draws that as fully round ends, which gives a pill.
            cornerRadius = context.convertDpToPixel(s.corner_radius).toFloat()
            // An outline is drawn only when a positive width and a colour are both given.
            if (s.border_width > 0 && s.border_color != null) {
                setStroke(context.convertDpToPixel(s.border_width.toFloat()), s.border_color.toInt())
            }
        }
        val h = context.convertDpToPixel(s.padding)
        val v = context.convertDpToPixel(s.vertical_padding)
        // padding pads the left and right sides and vertical_padding the top and bottom, both
        // converted from dp.
        setPadding(h, v, h, v)
    }
}
