/*
 * Describes the runtime permissions the app asks for and routes a check through Dexter, which
 * hands the granted response to a caller-supplied callback through PermissionCheckListener.
 */
package nl.brileto.designtest.utilities

import android.Manifest
import android.content.Context
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionGrantedResponse

object PermissionEncapsulation {

    enum class Permission {
        /**
         * Each constant supplies a label, the Android permission string and a reason, which fix()
         * joins into its settings hint, e.g. "...enable the Storage. Reason: ...".
         */
        SHARE_IMAGE {
            override val permissionName: String =  "Storage"
            override val permission: String =  Manifest.permission.WRITE_EXTERNAL_STORAGE
            override val reason: String =  "We need to have write permissions to temporary store the file to your device"
        };

        fun fix(): String {
            return "You can enable this by going to the app settings and enable the $permissionName. Reason: $reason"
        }

        abstract val permissionName: String
        abstract val permission: String
        abstract val reason: String
    }

    fun check(context: Context, p: Permission, success: (PermissionGrantedResponse) -> Unit) {

        // Only one Dexter request may run at a time, so a check made while another is pending just
        // shows "Busy" and is dropped without calling success.
        if(Dexter.isRequestOngoing()) {
            Toast.makeText(context, "Busy", Toast.LENGTH_SHORT).show()
        } else {
            Dexter.checkPermission(PermissionCheckListener(success, context, p), p.permission)
        }

    }
}
