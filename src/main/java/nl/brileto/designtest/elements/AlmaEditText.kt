/*
 * Edit text that reformats its own contents as the user types and keeps the plain value in
 * submitValue. setFormatType picks the formatter. Its watcher parses the text, then posts a text
 * and cursor update built around the number range that getRangeOfNumber finds.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.TextTypeFormatters

open class AlmaEditText(context: Context?, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    var formatType = ""
        private set
    var formatName = ""
        private set
    var submitValue = ""
        internal set

    var prefix_postfix_watcher: TextWatcher? = null
    private var previousWatcher: TextWatcher? = null

    /**
     * Keeps at most one listener added through this method, because each call removes the one
     * added before it.
     */
    fun setSingleOnChangeListener(watcher: TextWatcher) {
        if (previousWatcher != null) {
            removeTextChangedListener(previousWatcher)
        }
        addTextChangedListener(watcher)
        previousWatcher = watcher
    }

    fun setFormatType(formatName: String, formatType: String) {
        this.formatName = formatName
        this.formatType = formatType

        // Removing the old formatter watcher stops repeated calls from stacking watchers.
        if (prefix_postfix_watcher != null) {
            removeTextChangedListener(prefix_postfix_watcher)
        }

        prefix_postfix_watcher = object: TextWatcher {
            private var ignoreRecursion = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(newTextContents: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val rawText = text.toString()
                val update = TextTypeFormatters().parseValue(formatType, rawText, formatName)
                // Skips text identical to the last text handled, and any text whose submit value
                // is "0.0"; in both cases the contents stay as they are.
                if (ignoreRecursion == rawText || update.submitValue == "0.0") {
                    return
                }
                ignoreRecursion = rawText

                // The cursor position is read now, before the posted update replaces the text.
                val selectionStart = selectionStart

                submitValue = update.submitValue

                if (update.shouldChangeSelection) {
                    val (numberStart, numberEnd) = getRangeOfNumber(update.formatted_string)
                    // Set the formatted pre/postfix string

                    if (update.postfix_sign.isNotBlank()) {
                        // Puts the postfix sign directly after the number: a formatted "12.50"
                        // with the sign "%" gives "12.50%", with numberEnd 5.
                        val s = update.formatted_string.substring(0, numberEnd) + update.postfix_sign + update.formatted_string.substring(numberEnd)
                        post { TextTypeFormatters.setTextSelection(this@AlmaEditText, s, numberEnd) }
                    } else {
                        post { TextTypeFormatters.setTextSelection(this@AlmaEditText, update, numberStart, numberEnd, selectionStart) }
                    }
                }
            }
        }

        addTextChangedListener(prefix_postfix_watcher)
    }

    /**
     * Returns the first run of digits, dots, commas and spaces as a start and an exclusive end:
     * "ab12.5c" gives (2, 6). With no match it covers the whole string.
     */
    internal fun getRangeOfNumber(string : String) : Pair<Int, Int> {
        val match = Regex("[\\d., ]+").find(string)
        if (match != null && match.groups[0] != null) {
            val foundRange = match.groups[0]!!.range
            AlmaLog.d("FoundMatch " + foundRange.start + " -> " + foundRange.endInclusive)
            return Pair(foundRange.start, foundRange.endInclusive+1)
        }
        return Pair(0, string.length)
    }
}
