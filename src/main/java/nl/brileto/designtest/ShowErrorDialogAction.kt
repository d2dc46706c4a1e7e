/*
 * Shows an alert dialog for a failed load and logs the error first. Volley's connection, network
 * and timeout errors get a fixed app text, and any other error shows its own message, in a dialog
 * owned by the activity passed to invoke.
 */
package nl.brileto.designtest

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import nl.brileto.designtest.utilities.AlmaLog

internal class ShowErrorDialogAction(private val error: Throwable) : (Activity, View) -> Unit {
    override fun invoke(a: Activity, view: View) {
        AlmaLog.e(error)

        val builder = AlertDialog.Builder(a)
        // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested first or
        // it would never match.
        when (error) {
            is NoConnectionError -> builder.setMessage(R.string.app_error_no_connection)
            is NetworkError -> builder.setMessage(R.string.app_error_data_not_loaded)
            is TimeoutError -> builder.setMessage(R.string.app_error_timeout)
            else -> builder.setMessage(error.message)
        }

        // The button has no listener, so a tap only dismisses the dialog.
        builder.setPositiveButton("Ok", null)

        builder.show();
    }
}
