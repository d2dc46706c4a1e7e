/*
 * Sends a username and password through the default RestClient connection and answers on the
 * calling activity. A busy dialog covers the wait, success hands the server's JSON to
 * MainActivity, and failure shows a translated alert. resultCallback can also serve other login
 * requests that need the same handling.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.extensions.isDestroyedBackwardCompat
import nl.brileto.designtest.extensions.safeDismiss
import nl.brileto.designtest.structure.AuthenticationResult
import org.json.JSONObject

/**
 * The login step of the screens that are activities (the forms, Facebook, QR, container events).
 */
object LoginFunctions {

    fun performLogin(activity: Activity, user: String, pass: String) {
        // The argument is evaluated before loginWithCredentials runs, so the busy dialog is
        // already showing when the request goes out.
        RestClient.getDefaultConnection().loginWithCredentials(user, pass, resultCallback(activity))
    }

    /**
     * Shows the busy dialog until the server answers; a success goes on to MainActivity (and
     * closes the activity), a failure shows the server's message.
     */
    fun resultCallback(activity: Activity): RestClient.ResponseCallback {
        // Shown as soon as the callback is built, not when a request starts; both branches below
        // dismiss it before doing anything else.
        val busy = ProgressDialog.show(activity, null, activity.getString(R.string.app_login_busy_normal))
        return object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                busy.safeDismiss()
                MainActivity.startNewMainActivity(activity, AuthenticationResult(response, null))
                activity.finish()
            }

            override fun fail(error: Exception) {
                busy.safeDismiss()
                // Dismissing comes before this check, so the busy dialog closes either way. An
                // alert shown on a destroyed activity would fail, so in that case it is skipped.
                if (activity.isDestroyedBackwardCompat()) return
                AlertDialog.Builder(activity)
                        .setTitle(R.string.app_login_error_title)
                        .setMessage(Translations.errorTranslations(activity, error))
                        .setPositiveButton(R.string.app_back_text, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
            }
        }
    }
}
