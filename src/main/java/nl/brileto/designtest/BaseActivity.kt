/*
 * Base activity that makes DialogManager dismiss this activity's dialogs whenever it stops.
 */
package nl.brileto.designtest

import android.support.v7.app.AppCompatActivity

import nl.brileto.designtest.utilities.DialogManager

abstract class BaseActivity : AppCompatActivity() {
    override fun onStop() {
        super.onStop()
        DialogManager.dismissFromActivity(this)
    }
}
