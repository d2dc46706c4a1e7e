/*
 * Adapts Dexter's single-permission callbacks. A grant is passed straight to the success lambda, a
 * denial shows permission.fix() in a long toast, and a rationale request is answered by
 * continuing.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import android.widget.Toast
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

/**
 * Granted runs success; refused tells the user how to enable the permission and why.
 */
class PermissionCheckListener(
        private val success: (PermissionGrantedResponse) -> Unit,
        private val context: Context,
        private val permission: PermissionEncapsulation.Permission
) : PermissionListener {

    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        success(response)
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse) {
        Toast.makeText(context, permission.fix(), Toast.LENGTH_LONG).show()
    }

    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
        // Continuing without a rationale lets Dexter go on to the system prompt; with a null token
        // nothing continues. In this method the parameter named permission hides the field of the
        // same name.
        token?.continuePermissionRequest()
    }
}
