/*
 * This is a function object, so StartPermissionListener can call it with no arguments; code must
 * be the request code the activity checks in onActivityResult.
 */
package nl.brileto.designtest.activities

import android.app.Activity
import android.content.Intent

/**
 * Opens the QR scanner once the camera may be used; its answer comes back to the activity's
 * onActivityResult with the given request code.
 */
class OnDone(private val activity: Activity, private val code: Int) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(Intent(activity, EIQRScanner::class.java), code)
    }
}
