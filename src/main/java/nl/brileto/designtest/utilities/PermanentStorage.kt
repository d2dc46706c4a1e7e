/*
 * Persists a Session of three nullable strings in the default shared preferences and keeps the
 * last saved or loaded Session in memory, so load reads the preferences only when that cache is
 * empty. save writes only when the session differs from the cache by data-class equality. forget
 * and forgetContainer delete keys and clear the cache, so the next load rebuilds it from disk.
 * Missing, blank or literal "null" values come back as null.
 */
package nl.brileto.designtest.utilities

import android.content.SharedPreferences
import android.preference.PreferenceManager

import nl.brileto.designtest.AppController

// Keeps the session tokens and event url in the default shared preferences
class PermanentStorage {

    data class Session(val appToken: String?, val containerToken: String?, val eventUrl: String?)

    private var cache: Session? = null

    fun save(session: Session) {
        // A session equal to the cached one is skipped without a disk write; while nothing is
        // cached, every save writes.
        if(cache != session) {
            cache = session
            val preferences = PreferenceManager.getDefaultSharedPreferences(AppController.instance)
            val editor = preferences.edit()
            // A null field makes putString drop that key, and getOptionalString then reads it back
            // as null.
            editor.putString("token", session.appToken)
            editor.putString("container_token", session.containerToken)
            editor.putString("event_url", session.eventUrl)
            editor.commit()
        }
    }

    fun forget() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(AppController.instance)
        val editor = preferences.edit()
        // container_token stays stored here; only forgetContainer removes it.
        editor.remove("event_url")
        editor.remove("token")
        editor.commit()

        cache = null
    }

    fun forgetContainer() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(AppController.instance)
        val editor = preferences.edit()
        editor.remove("container_token")
        editor.commit()

        // The whole cache is cleared, not just the container token, so the next load rereads all
        // three keys.
        cache = null
    }

    fun load(): Session {
        return cache ?: run {
            val preferences = PreferenceManager.getDefaultSharedPreferences(AppController.instance)
            val appToken = getOptionalString(preferences, "token")
            val containerToken = getOptionalString(preferences,"container_token")
            val eventUrl = getOptionalString(preferences,"event_url")
            Session(appToken, containerToken, eventUrl).also { cache = it }
        }
    }

    private fun getOptionalString(preferences: SharedPreferences, key: String): String? {
        if(preferences.contains(key)) {
            val value = preferences.getString(key, "")
            // An empty or whitespace-only value and the four-letter text "null" are both treated
            // as absent.
            if(value.isNotBlank() && preferences.getString(key, "") != "null") {
                return preferences.getString(key, "")
            }
        }
        return null
    }
}
