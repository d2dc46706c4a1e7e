/*
 * Builds AppColor values from the two style strings once, at construction, and exposes them as
 * packed Int colours: base for button backgrounds and alternative text, contrast for button text,
 * and base passed through halfAlpha for the footer.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import nl.brileto.designtest.R

/**
 * Colours of the event-insight login page, taken from the app's style: buttons in the base colour
 * with contrast text, other texts in the base colour on the page's light background.
 */
class LoginColorObject(activity: Activity) {
    private val base = AppColor(activity.getString(R.string.style_base))
    private val contrast = AppColor(activity.getString(R.string.style_contrast))

    val buttonBackgroundColor: Int = base.toInt()
    val buttonTextColor: Int = contrast.toInt()
    val buttonAlternativeTextColor: Int = base.toInt()
    val footerTextColor: Int = base.halfAlpha().toInt()
}
