/*
 * Colours rating star drawables. The RatingBar version tints layers of its progress drawable with
 * colour filters. The MaterialRatingBar versions set tint lists, either with one colour for every
 * layer or, for an indicator, with a grey background under coloured stars.
 */
package nl.brileto.designtest.extensions

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.widget.RatingBar
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import nl.brileto.designtest.utilities.AppColor

fun RatingBar.setStarColor(color: AppColor) {
    // The cast fails unless the progress drawable is a LayerDrawable. The filled stars (layer 2)
    // take the color, and layer 1 is always red.
    val stars = progressDrawable as LayerDrawable

    stars.getDrawable(2).setColorFilter(color.toInt(), PorterDuff.Mode.SRC_ATOP)
    // Layer 0 is left untouched.
    stars.getDrawable(1).setColorFilter(AppColor.red().toInt(), PorterDuff.Mode.SRC_ATOP)
}

fun MaterialRatingBar.setStarColor(color: AppColor) {
    // A state spec of just 0 matches every state, so each tint applies regardless of state.
    supportProgressTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt()))
    // The background gets the same color as the progress here. Only setStarIndicatorColor greys
    // out the empty stars.
    supportProgressBackgroundTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt()))
    // Secondary progress takes the same colour in both MaterialRatingBar helpers.
    supportSecondaryProgressTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt()))
}

fun MaterialRatingBar.setStarIndicatorColor(color: AppColor) {
    // Background is always AppColor.grey()
    supportProgressTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt()))
    // Here, unlike in setStarColor, unfilled stars show grey against the coloured filled ones.
    supportProgressBackgroundTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(AppColor.grey().toInt()))
    supportSecondaryProgressTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt()))
}
