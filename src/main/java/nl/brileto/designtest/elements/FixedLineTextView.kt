/*
 * Sets maxLines to 1 and turns on AppCompat uniform auto-size with the default minimum, maximum
 * and step sizes; auto-size needs a width that is not wrap_content.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A one-line TextView whose text shrinks to fit its width instead of wrapping.
 */
class FixedLineTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        maxLines = 1
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    }
}
