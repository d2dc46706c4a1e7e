/*
 * Registers two shown dialogs with DialogManager. closeIfBottomSheet dismisses only the newest one
 * and reports whether it closed anything. dismissFromActivity then closes what remains for that
 * activity.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.app.Dialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogManagerTest {

    @Test
    fun dialogManagerClosesTheLatestOpenDialogOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = Dialog(activity).apply { show() }
        val second = Dialog(activity).apply { show() }
        DialogManager.registerNewDialog(first)
        DialogManager.registerNewDialog(second)

        // Here it closes a plain Dialog, the one registered last.
        assertTrue(DialogManager.closeIfBottomSheet())
        assertFalse(second.isShowing)
        assertTrue(first.isShowing)

        DialogManager.dismissFromActivity(activity)
        assertFalse(first.isShowing)
        // With nothing left open it returns false.
        assertFalse(DialogManager.closeIfBottomSheet())
    }
}
