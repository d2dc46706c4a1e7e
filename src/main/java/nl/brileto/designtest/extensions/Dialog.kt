/*
 * Dismisses a dialog only while it is showing, and logs any exception from dismiss instead of
 * throwing it.
 */
package nl.brileto.designtest.extensions

import android.app.Dialog
import nl.brileto.designtest.utilities.AlmaLog

fun Dialog.safeDismiss() {
    if (this.isShowing) {
        try {
            this.dismiss()
        } catch (e: Exception) {
            AlmaLog.e(e)
        }

    }
}
