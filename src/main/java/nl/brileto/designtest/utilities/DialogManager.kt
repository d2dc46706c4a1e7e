/*
 * Holds a process-wide stack of dialogs. Dialogs enter only through registerNewDialog and leave
 * when dismissed here or when pruned once they are no longer showing.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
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
        // Dialogs closed by other means are dropped first, so the top entry is one the user can
        // see.
        dialogs.retainAll { it.isShowing }
        val top = dialogs.lastOrNull() ?: return false
        dialogs.remove(top)
        top.safeDismiss()
        return true
    }

    fun dismissFromActivity(activity: Activity) {
        // Matches by unwrapping each dialog's context to its activity. Dialogs whose context leads
        // to no activity are never matched.
        val own = dialogs.filter { activityOf(it.context) == activity }
        own.forEach { it.safeDismiss() }
        dialogs.removeAll(own)
    }

    /** A dialog's context wraps the activity it was made for (a theme wrapper around it). */
    private fun activityOf(context: Context?): Activity? =
            if (context is ContextWrapper && context !is Activity) activityOf(context.baseContext) else context as? Activity
}
