/*
 * Fills an UPLOAD_ERROR message with a readable error text and needs the Activity to reach the
 * string resources. PageFragment.uploadImage runs it before broadcasting the message to the
 * widgets.
 */
package nl.brileto.designtest

import android.app.Activity
import android.view.View
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.datastructures.WidgetMessage

internal class ImageUploadErrorAction(
        private val error: Exception,
        private val message: WidgetMessage
) : (Activity, View) -> Unit {
    /**
     * The message is changed in place; the caller broadcasts the same object afterwards.
     */
    override fun invoke(a: Activity, view: View) {
            val errormessage = AlmaLog.printFriendlyError(error)
            // If printFriendlyError returns null, the generic photo-upload error string is stored
            // under "error" instead.
            message.parameters.put("error", errormessage ?: a.getString(R.string.app_error_photo_upload))
    }
}
