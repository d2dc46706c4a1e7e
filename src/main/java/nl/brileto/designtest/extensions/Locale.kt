/*
 * Tells whether a locale uses an AM/PM clock by looking for the marker letter in its medium time
 * pattern.
 */
package nl.brileto.designtest.extensions

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import nl.brileto.designtest.utilities.AlmaLog

fun Locale.hasAmPmClock(): Boolean {
    // Only a SimpleDateFormat exposes a pattern, so any other formatter type makes this throw.
    val sdf = DateFormat.getTimeInstance(DateFormat.MEDIUM, this) as? SimpleDateFormat
        ?: throw Exception("No simple date format")

    val pattern = sdf.toPattern()
    AlmaLog.d("SIMPLE $pattern")

    return pattern.contains("a")

}
