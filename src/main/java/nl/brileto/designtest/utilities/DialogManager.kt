package nl.brileto.designtest.utilities

import android.app.Activity
import android.app.Dialog
import nl.brileto.designtest.extensions.safeDismiss

/**
 * Keeps the dialogs and bottom sheets the app opens, so back (or "popup-close") closes the top
 * one and an activity that stops takes its dialogs with it. Closed dialogs are dropped.
 */
object DialogManager {
    private val dialogs = mutableListOf<Dialog>()

    fun registerNewDialog(dialog: Dialog) {
        dialogs.add(dialog)
    }

    /**
     * Closes the most recently registered dialog that is still showing; false when none is.
     */
    fun closeIfBottomSheet(): Boolean {
        dialogs.retainAll { it.isShowing }
        val top = dialogs.lastOrNull() ?: return false
        dialogs.remove(top)
        top.safeDismiss()
        return true
    }

    fun dismissFromActivity(activity: Activity) {
        val own = dialogs.filter { it.ownerActivity == activity }
        own.forEach { it.safeDismiss() }
        dialogs.removeAll(own)
    }
}
