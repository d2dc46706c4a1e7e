package nl.brileto.designtest.extensions

import android.content.Context
import android.graphics.PorterDuff
import android.widget.Button
import nl.brileto.designtest.support.icons.IconFactory

//Util function for updating button
fun Button.setButtonObject(btn: ButtonObject, context: Context) {
    text = btn.text

    // Icons take the text color so they match the label, and top and bottom drawables are cleared.
    setCompoundDrawablesWithIntrinsicBounds(btn.leftIcon?.let { IconFactory.getDrawable(context, it, 20, btn.textColor) },
            null,
            btn.rightIcon?.let({ IconFactory.getDrawable(context, it, 20, btn.textColor) }),
            null)

    // MULTIPLY tints the existing background drawable instead of replacing it, so its shape stays;
    // mutate keeps the tint off other buttons that share the background.
    background.mutate().setColorFilter(btn.backgroundColor.toInt(), PorterDuff.Mode.MULTIPLY)

    setTextColor(btn.textColor.toInt())
    btn.fontSize?.let {
        // The textSize setter reads the value in sp.
        textSize = it
    }
}
