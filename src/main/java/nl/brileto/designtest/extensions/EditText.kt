/*
 * Extension functions that configure text fields. One adds a clear icon that empties the field
 * when tapped. Another sets the input type and IME action from a keyboard name. A third sets hint
 * colours by writing private TextInputLayout fields through reflection. The functions are
 * independent, but makeClearable replaces both the compound drawables and the touch listener of
 * the field.
 */
package nl.brileto.designtest.extensions

import android.content.res.ColorStateList
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.support.design.widget.TextInputLayout
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.jetbrains.anko.singleLine

/**
 * The icon is required: the !! throws if IconFactory returns null.
 */
fun EditText.makeClearable() {
    val crossCloseIcon = IconFactory.getDrawable(this.context, "md_clear", 20, AppColor.lightgrey())!!
    // setCompoundDrawables draws with the drawable's own bounds, so they are set to its intrinsic
    // size here.
    crossCloseIcon.setBounds(0, 0, crossCloseIcon.intrinsicWidth, crossCloseIcon.intrinsicHeight)
    this.setCompoundDrawables(null, null, crossCloseIcon, null)
    this.setOnTouchListener(object : View.OnTouchListener {
        // Because && short-circuits, the inline lambda runs only when both checks pass and returns
        // true to consume the event; every other event returns false so normal touch handling
        // continues. For example, with width 300 and an icon 40 wide, a release at x ≥ 260 clears
        // the text.
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Clears the text when the touch is released over the right-hand icon
            return event.action == MotionEvent.ACTION_UP &&
                    event.x >= this@makeClearable.width - this@makeClearable.compoundDrawables[2].bounds.width() && {
                this@makeClearable.setText("")
                true
            }()
        }
    })
}

fun EditText.setKeyboardType(keyboard_type: String = "text", multiline: Boolean = false, capitalize: Boolean = false) {

    // Unknown names fall back to the same flags as "text"; "numeric" and "decimal" map to
    // identical flags.
    var i = when (keyboard_type) {
        "text" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        "numeric" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        "phone" -> InputType.TYPE_CLASS_PHONE
        "datetime" -> InputType.TYPE_CLASS_DATETIME
        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    // Multiline fields get at least two lines and IME_NULL, so the keyboard shows no editor action
    // for Enter.
    if (multiline) {
        this.setMinLines(2)
        i = i or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        this.setImeOptions(EditorInfo.IME_NULL)
    } else {
        this.setMinLines(1)
        this.singleLine = true
        // Single-line fields show a Done action on the keyboard.
        this.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    if (capitalize) {
        i = i or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    // Assigned once, after the class, variation and every flag have been combined.
    this.inputType = i

    if (!listOf("numeric", "decimal").contains(keyboard_type)) {
        return
    }

    // Only for "numeric" and "decimal": limits accepted characters to digits, minus, dot and
    // comma, so both decimal separators can be typed.
    this.keyListener = DigitsKeyListener.getInstance("0123456789-.,")

}

/**
 * Writes private fields through reflection; any failure, such as a field that is not found, is
 * logged and swallowed.
 */
fun TextInputLayout.setHintColor(color: AppColor) {


    try {
        var field = TextInputLayout::class.java.getDeclaredField("mDefaultTextColor")
        field.isAccessible = true
        field.set(this, ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt())))

        // The focused hint gets the same single-colour list as the default hint.
        field = TextInputLayout::class.java.getDeclaredField("mFocusedTextColor")
        field.isAccessible = true
        field.set(this, ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color.toInt())))

    } catch (e: Exception) {
        AlmaLog.e(e)
    }


}
