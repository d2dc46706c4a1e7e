package nl.brileto.designtest.extensions

import android.content.res.ColorStateList
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.SwitchCompat

import nl.brileto.designtest.utilities.AppColor

/**
 * Tints the thumb and track separately, each by checked state. Any colour pair can be passed,
 * since each drawable gets its own tint list.
 */
fun SwitchCompat.setSwitchColors(thumb_active_color: AppColor, thumb_inactive_color: AppColor, track_active_color: AppColor, track_inactive_color: AppColor) {
    // The colour arrays below follow this order by index: unchecked colour first, checked colour
    // second.
    val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
    )

    // Gather thumb colours
    val thumb_colors = intArrayOf(
            thumb_inactive_color.toInt(),
            thumb_active_color.toInt()
    )

    // Put the thumb tint list together
    val thumb_states = ColorStateList(states, thumb_colors)

    // Apply thumb tint list
    DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable), thumb_states)

    // Gather track colours
    val tr_colors = intArrayOf(
            track_inactive_color.toInt(),
            track_active_color.toInt()
    )

    // Put the track tint list together
    val track_states = ColorStateList(states, tr_colors)

    // Apply track tint list
    DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable), track_states)
}
