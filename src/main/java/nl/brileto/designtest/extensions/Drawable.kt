/*
 * Tints drawables and picks one of an EditText's compound drawables by location.
 */
package nl.brileto.designtest.extensions

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.EditText
import nl.brileto.designtest.utilities.AppColor

fun Drawable.setColor(color: AppColor) {
    setColorFilter(color.toInt(), PorterDuff.Mode.SRC_ATOP)
}

/**
 * Indexes compoundDrawables by e.number; an out-of-range number gives null instead of throwing.
 */
fun EditText.getCompoundDrawable(e: CompoundDrawableLocations): Drawable? {

    val all = this.compoundDrawables
    return all.getOrNull(e.number)

}
