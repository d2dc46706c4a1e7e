/*
 * Gives a stable per-install id backed by SharedPreferences.
 */
package nl.brileto.designtest

import android.content.Context
import java.util.UUID

/**
 * A random id made on first use and kept in the app's preferences, so it stays the same until the
 * app's data is cleared.
 */
object DeviceID {
    private const val KEY = "device_unique_id"

    /**
     * Synchronized so that two first calls at once cannot each create and store a different id.
     */
    @Synchronized
    fun uniqueID(context: Context): String {
        val preferences = context.getSharedPreferences("DeviceID", Context.MODE_PRIVATE)
        // apply() writes in the background, but the preferences object already holds the new
        // value, so the next call reads the same id.
        return preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }
}
