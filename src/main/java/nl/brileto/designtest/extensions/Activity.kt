/*
 * Activity and Context helpers for typed view lookup, hiding the soft keyboard, a version-guarded
 * destroyed check, and opening URLs in other apps. The two opening helpers share one pattern: they
 * build an ACTION_VIEW intent, check with resolveActivity that some app can take it, and start it
 * through a chooser, or else show a toast and log an error. The PDF helper tries three intents in
 * turn and stops at the first that resolves.
 */
package nl.brileto.designtest.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import nl.brileto.designtest.R
import nl.brileto.designtest.utilities.AlmaLog

/**
 * T comes from the caller's expected type, and the cast is unchecked, so a mismatch shows up where
 * the result is used.
 */
fun <T : View> Activity.findByIdAndType(id: Int): T = this.findViewById<View>(id) as T

/**
 * Hides the keyboard from any activity.
 * */
fun Activity.hideKeyboard() {
    // With no focused view there is no window token to pass, so nothing is hidden.
    val view = currentFocus
    if (view != null) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * Hide the keyboard when any fragment wants keyboard to be dismissed
 */
fun Context.hideKeyboard(currentSelectedView: EditText) {
    val imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(currentSelectedView.windowToken, 0)
}

/**
 * Should be called to get Activity.isDestroyed when possible, which is minimum SDK 17.
 * Otherwise it always returns false.
 */
fun Activity.isDestroyedBackwardCompat(): Boolean {
    // JELLY_BEAN is API 16, so isDestroyed is read only on API 17 and up.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        this.isDestroyed
    } else {
        false
    }
}

fun Activity.openUrlExternalWithIntent(url: String) {
    val urlToLaunch = Uri.parse(url.trim())
    AlmaLog.d("Trying to open page with url $urlToLaunch")
    val intent = Intent(Intent.ACTION_VIEW, urlToLaunch)
    val chooserIntent = Intent.createChooser(intent, resources.getString(R.string.app_select_program))
    // The plain intent is checked, not the chooser, because the chooser itself would always
    // resolve to the system picker.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(chooserIntent)
    } else {
        Toast.makeText(this, "Sorry no app is found to handle this action", Toast.LENGTH_SHORT).show()
        AlmaLog.e(Exception("Could not open an app, User has been informed: url: '$urlToLaunch'"))
    }
}

fun Activity.openPdfExternalWithIntent(url: String) {
    var urlToLaunch = Uri.parse(url.trim())
    AlmaLog.d("Trying to open page with url $urlToLaunch and type application/pdf")
    // Adding the PDF MIME type limits matches to apps that declare they handle PDFs.
    val intent = Intent(Intent.ACTION_VIEW, urlToLaunch).apply {
        setDataAndType(urlToLaunch, "application/pdf")
    }
    val chooserIntent = Intent.createChooser(intent, resources.getString(R.string.app_select_program))
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(chooserIntent)
        return
    } else {
        // The second try drops the MIME type, so any app that can view the URI may match.
        urlToLaunch = Uri.parse(url.trim())
        AlmaLog.d("Trying to open page with url $urlToLaunch")
        val intentExtra = Intent(Intent.ACTION_VIEW, urlToLaunch)
        val chooserIntentExtra = Intent.createChooser(intentExtra, resources.getString(R.string.app_select_program))
        if (intentExtra.resolveActivity(packageManager) != null) {
            startActivity(chooserIntentExtra)
            return
        }
    }

    //Try using 3rd party google apps for pdf
    val reallyOpenUrl = "http://docs.google.com/gview?embedded=true"
    // The untrimmed url is added as the encoded url query parameter of the online viewer address.
    val reallyLaunchUrl =
            Uri.parse(reallyOpenUrl).buildUpon().appendQueryParameter("url", url)
                    .build()
    AlmaLog.d("Opening in fallback $reallyLaunchUrl")
    val fallbackIntent = Intent(Intent.ACTION_VIEW).setData(reallyLaunchUrl)
    if (fallbackIntent.resolveActivity(packageManager) != null) {
        startActivity(fallbackIntent)
    } else {
        Toast.makeText(this, "Sorry no app is found to handle this action", Toast.LENGTH_SHORT).show()
        AlmaLog.e(Exception("Could not open an app, User has been informed: url: '$urlToLaunch'"))
    }
}
