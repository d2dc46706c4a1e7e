package nl.brileto.designtest.extensions

import java.text.NumberFormat
import java.text.ParseException

/**
 * Transform string to integer using the default locale's number format
 *
 *  @param defaultValue value that will be used in the case parsing fails
 */
fun String.saveTransformToInt(defaultValue: Int): Int {
    // Only a ParseException falls back to defaultValue. Other exceptions pass through.
    return try {
        // TODO: international numbers?

        val formatter = NumberFormat.getInstance()
        // Parsing stops at the decimal separator, e.g. "12.7" gives 12 under an English default
        // locale.
        formatter.isParseIntegerOnly = true
        // With grouping off, "1,234" under an English locale parses only the leading 1.
        formatter.isGroupingUsed = false

        formatter.parse(this).toInt()
    } catch (ex: ParseException) {
        defaultValue
    }
}

/**
 * Transform string to double, accepting a comma as decimal separator
 */
fun String.saveTransformToDouble(defaultValue: Double): Double =  replace(",", ".").toDoubleOrNull() ?: defaultValue


/**
 * Check whether a string is truthy
 */
fun String?.isTruthy(): Boolean = when (this) {
    "1" -> true
    "true" -> true
    "yes" -> true
    "True" -> true
    else -> false
}
