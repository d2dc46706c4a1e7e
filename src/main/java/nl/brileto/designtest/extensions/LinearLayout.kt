/*
 * Helpers that set this LinearLayout's own layout params, which its parent reads and which must be
 * LinearLayout params there; both helpers assign the params back to the view.
 */
package nl.brileto.designtest.extensions

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

fun LinearLayout.setPercentageWidth(width: Int) {
    val layout = if (layoutParams != null) {
        // This cast only holds inside a LinearLayout. Other params types throw ClassCastException.
        layoutParams as LinearLayout.LayoutParams
    } else {
        // A width of 0 lets the weight decide the width. It reads as a percentage only if the
        // siblings' weights add up to 100, e.g. 25 of 100 is a quarter.
        LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }
    // Existing params get a width of 0 too, so the weight decides it.
    layout.width = 0
    // The weight is the given number as is: three siblings given 50, 25 and 25 get a half, a
    // quarter and a quarter.
    layout.weight = width.toFloat()
    layoutParams = layout
}

fun LinearLayout.setSize(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    orientation: Int = LinearLayout.HORIZONTAL,
    margins: List<Int> = listOf(0, 0, 0, 0),
    gravity: Int = Gravity.START
) {
    // orientation arranges this view's own children, while the params below place the view in its
    // parent. The fresh params object drops any weight that was set before.
    this.orientation = orientation
    val layout = LinearLayout.LayoutParams(width, height)
    // The order is left, top, right, bottom, and the list needs at least four entries.
    layout.setMargins(margins[0], margins[1], margins[2], margins[3])
    layout.gravity = gravity
    layoutParams = layout
}
