/*
 * Builds press-feedback drawables. Both getAdaptiveRippleDrawable overloads end in the Drawable
 * one. That one returns a RippleDrawable on API 21 and later, and on older versions a
 * StateListDrawable that shows the ripple colour while pressed. The AppColor overload first turns
 * the background into a gradient or plain colour drawable.
 */
package nl.brileto.designtest.extensions

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import nl.brileto.designtest.utilities.AppColor

/**
 * Touch feedback over a background: a ripple from API 21, a pressed-state colour before that.
 */
object Ripple {

    fun getAdaptiveRippleDrawable(background: AppColor, ripple_color: AppColor): Drawable {
        // Only the type "horizontal-gradient" uses gradient_colors, drawn left to right. Any other
        // type is drawn as the single colour that toInt gives.
        val content: Drawable = if (background.type == "horizontal-gradient") {
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, background.gradient_colors.toIntArray())
        } else {
            ColorDrawable(background.toInt())
        }
        return getAdaptiveRippleDrawable(content, ripple_color)
    }

    /**
     * The white mask keeps the ripple inside the view's bounds even when the background is
     * transparent.
     */
    fun getAdaptiveRippleDrawable(background: Drawable, ripple_color: AppColor): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable(ColorStateList.valueOf(ripple_color.toInt()), background, ColorDrawable(Color.WHITE))
        } else {
            val fallback = StateListDrawable()
            // A StateListDrawable takes the first state that matches, so the pressed entry must
            // come before the empty catch-all.
            fallback.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ripple_color.toInt()))
            fallback.addState(intArrayOf(), background)
            fallback
        }
    }

    fun getStateListDrawableFallback(normal: ColorDrawable, pressedColor: Int): StateListDrawable {
        val states = StateListDrawable()
        states.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        // Focus shows the same colour as a press.
        states.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(pressedColor))
        states.addState(intArrayOf(), normal)
        return states
    }
}
