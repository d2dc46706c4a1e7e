/*
 * Turns the raw EditText text into a ParsedValue holding the value to submit, the text to show and
 * its suffix. The companion's setTextSelection helpers then write the text and cursor back. For
 * the two formatted types, only the digits of the raw text count.
 */
package nl.brileto.designtest.utilities

import android.widget.EditText

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

/**
 * Formats what is typed in an AlmaEditText by its format type (the same types
 * TextView.setValueTextHolder shows):
 * - "percentage": the whole number typed; the text shows it with postfix_sign "%" after it.
 * - "currency" (the format name is the ISO code, e.g. "EUR"): the digits typed are cents, so typing
 *   1, 2, 5 shows 0.01, 0.12, 1.25 in the device's currency format; submitValue is the amount as a
 *   Double ("1.25", "0.0" when no digit was typed).
 * - any other type: the text is submitted as typed and left alone.
 * shouldChangeSelection tells whether the text shown must change (and the cursor with it).
 */
class TextTypeFormatters {
    class ParsedValue(val submitValue: String, val shouldChangeSelection: Boolean, val formatted_string: String, val postfix_sign: String)

    fun parseValue(formatType: String, raw: String, formatName: String): ParsedValue {
        /**
         * Every non-digit is dropped, including signs, separators and currency symbols. For
         * example, "€ 1,25" gives "125".
         */
        val digits = raw.filter { it in '0'..'9' }
        return when (formatType.toLowerCase()) {
            "percentage" -> {
                val number = digits.toBigIntegerOrNull()?.toString() ?: ""
                // BigInteger drops leading zeros. Raw "012%" gives "12", and because "12%" differs
                // from the raw text, the field must be rewritten. Raw "12%" needs no change, and
                // no digits give an empty value with no change.
                ParsedValue(number, number.isNotEmpty() && number + "%" != raw, number, "%")
            }
            "currency" -> {
                // Digits "125" give 1.25 once the point moves two places left. No digits give
                // BigDecimal zero, which the same move turns into 0.00.
                val amount = (digits.toBigDecimalOrNull() ?: BigDecimal.ZERO).movePointLeft(2)
                val formatter = NumberFormat.getCurrencyInstance()
                // Currency.getInstance throws IllegalArgumentException when formatName is not a
                // known ISO 4217 code, so every currency field needs a valid code.
                formatter.currency = Currency.getInstance(formatName)
                val formatted = formatter.format(amount)
                // Any difference between the formatted text and the typed text, such as a currency
                // symbol or separator that is added, asks for a rewrite.
                ParsedValue(amount.toDouble().toString(), formatted != raw, formatted, "")
            }
            else -> ParsedValue(raw, false, raw, "")
        }
    }

    companion object {
        fun setTextSelection(editText: EditText, text: String, selection: Int) {
            editText.setText(text)
            // The cursor is capped at the new text's length, so a position past the end does not
            // make setSelection throw.
            editText.setSelection(Math.min(selection, text.length))
        }

        /**
         * Shows the formatted text and keeps the cursor as far from the end as it was in the typed
         * text (selectionStart), within the number's range [numberStart, numberEnd].
         */
        fun setTextSelection(editText: EditText, update: ParsedValue, numberStart: Int, numberEnd: Int, selectionStart: Int) {
            // Measured on the old text, before setText replaces it. With an old text of 7
            // characters and the cursor at 7, fromEnd is 0, so a new 6-character text puts the
            // cursor at 6 before clamping.
            val fromEnd = editText.text.length - selectionStart
            editText.setText(update.formatted_string)
            // The clamp is applied last, so when numberStart exceeds numberEnd, numberStart wins.
            editText.setSelection(Math.max(numberStart, Math.min(numberEnd, update.formatted_string.length - fromEnd)))
        }
    }
}
