package nl.brileto.designtest.utilities

import android.app.Activity
import nl.brileto.designtest.R

/**
 * Colours of the event-insight login page, taken from the app's style: light buttons with text
 * in the base colour on the page's background.
 */
class LoginColorObject(activity: Activity) {
    private val base = AppColor(activity.getString(R.string.style_base))
    private val contrast = AppColor(activity.getString(R.string.style_contrast))

    val buttonBackgroundColor: Int = contrast.toInt()
    val buttonTextColor: Int = base.toInt()
    val buttonAlternativeTextColor: Int = contrast.toInt()
    val footerTextColor: Int = contrast.halfAlpha().toInt()
}
