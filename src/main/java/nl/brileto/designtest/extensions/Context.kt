/*
 * Extension functions on Context that read system services and resources for callers: screen size,
 * soft keyboard display, country code, density conversions, layout inflation and package lookup.
 * The functions are independent and keep no state between calls.
 */
package nl.brileto.designtest.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.telephony.TelephonyManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import nl.brileto.designtest.utilities.AlmaLog
import java.util.Locale

/**
 * Fills a new Point with the default display's width as x and height as y, in pixels, as reported
 * by Display.getSize.
 */
fun Context.SUGAR_getDisplaySize(): Point {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val point = Point()
    display.getSize(point)
    return point
}

/**
 * Asks the input method to show the soft keyboard for the given field; SHOW_IMPLICIT marks the
 * request as not explicitly made by the user.
 */
fun Context.getKeyboardFocus(yourEditText: EditText) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(yourEditText, InputMethodManager.SHOW_IMPLICIT)
}


/**
 * Returns an upper-case country code, preferring the SIM's ISO code and falling back to the
 * default locale when that is blank.
 */
fun Context.getCountryCode(): String {

    val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    var countryCode = tm.simCountryIso.toUpperCase()

    if (countryCode.isBlank()) {

        AlmaLog.e(Exception("Country code cannot be found from the SIM card, instead use locale"))
        // The locale's country can itself be empty, so callers may still receive an empty string.
        countryCode = Locale.getDefault().country.toUpperCase()
    }

    return countryCode

}

/**
 * 160 times density gives dots per inch; with density 2.0 the result is 320.
 */
fun Context.getPixelMutli(): Float {
    return 160f * this.resources.displayMetrics.density
}

fun Context.convertDpToPixel(dp: Float): Int {
    val resources = this.resources
    val metrics = resources.displayMetrics
    // Scales by densityDpi/160 and truncates; at 480 dpi, 10 dp gives 10 × 3 = 30.
    return (dp * (metrics.densityDpi / 160f)).toInt()
}

fun Context.convertPixelToDp(px: Float): Int {
    val resources = this.resources
    val metrics = resources.displayMetrics
    // The inverse scaling, also truncated: at 480 dpi, 31 px gives 10.
    return (px / (metrics.densityDpi / 160f)).toInt()
}

/**
 * Interprets the argument as dp through COMPLEX_UNIT_DIP and returns the truncated pixel value.
 */
fun Context.pixToDp(pixels: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, pixels, this.resources.displayMetrics).toInt()

/**
 * Applies the user's font scale as well as density, and keeps the fractional result.
 */
fun Context.convertSptoPixels(sp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.resources.displayMetrics)
}

fun Context.inflate(resource: Int, viewgroup: ViewGroup? = null): View {
    val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // attachToRoot is false, so the parent only supplies layout params and the view comes back
    // unattached.
    return inflater.inflate(resource, viewgroup, false)
}

fun Context.getInputMethodManager(): InputMethodManager {
    return this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

/**
 * Checks installation by whether getApplicationInfo finds the package; it throws
 * NameNotFoundException when it does not, which maps to false.
 */
fun Context.isAppInstalled(packageName: String): Boolean {
    val pm = this.packageManager
    try {
        pm.getApplicationInfo(packageName, 0)
        return true
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }

}
