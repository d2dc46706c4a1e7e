/*
 * Wraps android.util.Log with a fixed tag and sorts exceptions for display. isNetworkError and
 * printFriendlyError choose between the translated no-connection text and the error's own message,
 * and humanError hands exceptions to Translations.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import android.util.Log
import com.android.volley.NetworkError
import com.android.volley.TimeoutError
import com.crashlytics.android.answers.CustomEvent
import java.net.UnknownHostException

/**
 * The app's log. Everything goes to logcat under one tag; client errors are the failures the
 * user caused or saw (bad answers, lost connections) and are logged as warnings.
 */
object AlmaLog {
    private const val TAG = "AlmaLog"

    fun d(message: Any?) {
        // A Throwable is logged with its stack trace. Anything else, null included, is logged as
        // its toString text, so null logs "null".
        if (message is Throwable) Log.d(TAG, message.toString(), message) else Log.d(TAG, message.toString())
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(error: Throwable) {
        Log.e(TAG, error.toString(), error)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun event(event: CustomEvent) {
        // Only the event's text is logged; nothing else is done with it.
        Log.i(TAG, "event $event")
    }

    fun client_error(error: Throwable) {
        Log.w(TAG, error.toString(), error)
    }

    /**
     * True for a lost connection: Volley's network errors (NoConnectionError is one), a timeout,
     * an unknown host, or RestClient's failure carrying the no-connection text.
     */
    fun isNetworkError(error: Exception): Boolean =
            error is NetworkError || error is TimeoutError || error is UnknownHostException ||
                    error.message?.startsWith(Translations.app_error_no_connection) == true

    /**
     * The text to show the user: the no-connection text for network errors, otherwise the
     * error's own message (RestClient's failures carry the server's or a translated text).
     */
    fun printFriendlyError(error: Exception): String? =
            if (error is NetworkError || error is TimeoutError || error is UnknownHostException) Translations.app_error_no_connection
            else error.message

    /**
     * Throwables that are not Exceptions bypass translation and show their toString text.
     */
    fun humanError(context: Context, error: Throwable): CharSequence =
            if (error is Exception) Translations.errorTranslations(context, error) else error.toString()
}
