/*
 * Caches five error strings from a Context so that messages can be built without one, and
 * separately maps exceptions to texts read fresh from a given Context. The cached strings are
 * lateinit: reading one, or calling unknown_error, before the first updateLocale throws
 * UninitializedPropertyAccessException. In errorTranslations, NoConnectionError is tested before
 * NetworkError because Volley's NoConnectionError extends NetworkError. Any other error with a
 * null message falls back to the unknown text.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import nl.brileto.designtest.R

/**
 * Error texts for code that has no Context at hand (RestClient). updateLocale reads them from
 * the resources in the current language; AppController calls it at start.
 */
object Translations {
    /**
     * Only updateLocale writes these. Calling it again after a language change replaces them with
     * the new language's texts.
     */
    lateinit var app_error_no_connection: String
        private set
    lateinit var app_error_server: String
        private set
    lateinit var app_error_authenticate: String
        private set
    lateinit var app_error_wrong_error_code: String
        private set
    private lateinit var app_error_unknown: String

    fun updateLocale(context: Context) {
        app_error_no_connection = context.getString(R.string.app_error_no_connection)
        app_error_server = context.getString(R.string.app_error_server)
        app_error_authenticate = context.getString(R.string.app_error_authenticate)
        app_error_wrong_error_code = context.getString(R.string.app_error_wrong_error_code)
        app_error_unknown = context.getString(R.string.app_error_unknown)
    }

    /**
     * The cached unknown text followed by ErrorCodes(code) in string form. The tests compare
     * failures against unknown_error(1) and unknown_error(2).
     */
    fun unknown_error(code: Int): String = "$app_error_unknown ${ErrorCodes(code)}"

    /**
     * Volley's errors get a text of their own; any other error (RestClient's failures carry the
     * server's message) shows its message.
     */
    fun errorTranslations(context: Context, error: Exception): CharSequence = when (error) {
        is NoConnectionError -> context.getString(R.string.app_error_no_connection)
        is NetworkError -> context.getString(R.string.app_error_data_not_loaded)
        is TimeoutError -> context.getString(R.string.app_error_timeout)
        is ServerError -> context.getString(R.string.app_error_server)
        is AuthFailureError -> context.getString(R.string.app_error_authenticate)
        else -> error.message ?: context.getString(R.string.app_error_unknown)
    }
}
