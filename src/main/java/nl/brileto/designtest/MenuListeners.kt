/*
 * Click, text and editor listeners for the header. Each keeps the MenuControllerData it was made
 * with and calls its callbacks. MenuIconClickListener sends the icon's link through ActionHandler
 * on the page that is on top at tap time. The two blockers only consume taps.
 */
package nl.brileto.designtest

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import nl.brileto.designtest.elements.CircleButton
import nl.brileto.designtest.extensions.hideKeyboard
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.utilities.AppColor

/** Swallows taps on the opaque app bar, so they do not reach the list beneath it. */
object AppBarClickBlocker : View.OnClickListener {
    /**
     * Setting any click listener makes the view clickable, which is what stops the tap here.
     */
    override fun onClick(v: View) {}
}

/** Swallows taps on the empty icon holder. */
object IconHolderClickBlocker : View.OnClickListener {
    override fun onClick(v: View) {}
}

/** The back (or drawer) button of the header. */
class HeaderBackClickListener(private val style: MenuControllerData) : View.OnClickListener {
    override fun onClick(v: View) {
        // Without a backCallback, the tap does nothing.
        style.backCallback?.onAction(v)
    }
}

/** Every change of the search text goes to the search callback. */
class SearchTextWatcher(private val style: MenuControllerData) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Runs on every edit, including text set in code, so each change triggers a search.
        style.searchQueryCallbackHolder?.onAction(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** The keyboard's search key runs the query and closes the keyboard. */
class SearchEditorActionListener(private val style: MenuControllerData) : TextView.OnEditorActionListener {
    /**
     * Handles every editor action the same way, whatever actionId is. Returning true consumes it.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The cast assumes the listener is attached to an EditText.
        v.context.hideKeyboard(v as android.widget.EditText)
        style.searchQueryCallbackHolder?.onAction(v.text.toString())
        return true
    }
}

/** A header icon opens its link on the page on top. */
class MenuIconClickListener(private val icon: Page.MenuItem, private val image: CircleButton, private val controller: MenuController,
                            private val color: AppColor, private val style: MenuControllerData) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = controller.activity
        // Without a MainActivity or an active page, the tap is ignored.
        val page = (activity as? MainActivity)?.bigFragmentManager?.getCurrentActive() ?: return
        ActionHandler.widgetRequestsNavigationToLink(null, icon.link, page, activity)
    }
}
