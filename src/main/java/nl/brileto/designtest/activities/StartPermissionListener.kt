/*
 * Dexter calls one of these methods when the single permission request ends. A grant runs the
 * OnDone action, and a denial only shows a long toast.
 */
package nl.brileto.designtest.activities

import android.app.Activity
import android.widget.Toast
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import nl.brileto.designtest.R

/**
 * Camera permission for the QR scanner: granted starts the scanner, denied is told to the user.
 */
class StartPermissionListener(private val onDone: OnDone, private val activity: Activity) : PermissionListener {

    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        onDone()
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse) {
        Toast.makeText(activity, R.string.app_camera_permission, Toast.LENGTH_LONG).show()
    }

    /**
     * Continuing at once lets the request go on without showing a rationale; a null token is
     * ignored.
     */
    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
        token?.continuePermissionRequest()
    }
}
