/*
 * Reads a language code from resources and, when it is not blank, makes it the JVM default locale
 * and writes it into the activity's resource configuration, so later resource lookups on that
 * activity use the chosen language.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import java.util.Locale
import nl.brileto.designtest.R

/**
 * Shows the app in the language of the string resource locale_overrule (e.g. "nl") instead of the
 * phone's language; a blank value keeps the phone's language.
 */
object LocaleOverrule {
    fun setLocale(activity: Activity) {
        val language = activity.getString(R.string.locale_overrule)
        if (language.isBlank()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = activity.resources.configuration
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }
}
