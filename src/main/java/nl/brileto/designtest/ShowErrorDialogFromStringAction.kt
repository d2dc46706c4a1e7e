/*
 * Shows an alert dialog titled Error with the given text and one Ok button that only closes it;
 * the activity passed to invoke owns the dialog and supplies the fallback text.
 */
package nl.brileto.designtest

import android.app.Activity
import android.app.AlertDialog
import android.view.View

internal class ShowErrorDialogFromStringAction(private val error: String) : (Activity, View) -> Unit {
    override fun invoke(a: Activity, view: View) {
        val builder = AlertDialog.Builder(a)
        builder.setTitle("Error")
        // error is a non-null String, so only an empty string falls back to the unknown-error
        // text.
        builder.setMessage(if (error.isNullOrEmpty()) { a.getString(R.string.app_error_unknown) } else { error })

        builder.setPositiveButton("Ok", null)
        builder.setIcon(android.R.drawable.ic_dialog_alert)

        builder.show();
    }
}
