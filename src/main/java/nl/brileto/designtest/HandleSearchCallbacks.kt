/*
 * Small callbacks that the search header wires up. Typed text and the search button run
 * PageFragment.search, the runnable focuses the field with the keyboard, and the interceptor
 * closes the keyboard when a result link is tapped.
 */
package nl.brileto.designtest

import android.view.View
import android.widget.EditText
import nl.brileto.designtest.callbacks.AlmanCallback
import nl.brileto.designtest.callbacks.AlmanCallbackWithReturn
import nl.brileto.designtest.extensions.getKeyboardFocus
import nl.brileto.designtest.extensions.hideKeyboard
import nl.brileto.designtest.structure.Link

/** Each typed query reloads the page on top with it. */
internal class HandleSearchUpdateCallback(private val a: MainActivity) : AlmanCallback<String> {
    override fun onAction(result: String) {
        // The top page is looked up on every change, so the query goes to whichever page is
        // showing. With no active page, nothing happens.
        a.bigFragmentManager.getCurrentActive()?.search(result)
    }
}

/** The search button runs the query that is in the field. */
internal class HandleSearchButtonCallback(private val f: PageFragment) : AlmanCallback<View> {
    override fun onAction(result: View) {
        // Without a view or search field, nothing is searched.
        f.view?.findViewById<EditText>(R.id.header_search_field)?.let { f.search(it.text.toString()) }
    }
}

/**
 * Gives the field focus, then asks for the keyboard on it. As a Runnable it can be posted to run
 * after layout.
 */
internal class HandleSearchFocusRunnable(private val field: EditText, private val a: MainActivity) : Runnable {
    override fun run() {
        field.requestFocus()
        a.getKeyboardFocus(field)
    }
}

/** A result that is tapped closes the keyboard; the link itself goes on unchanged. */
internal class HandleSearchLinkInterceptor(private val field: EditText, private val a: MainActivity) : AlmanCallbackWithReturn<Link, Link> {
    /**
     * Used as PageFragment.linkInterceptor, so it runs before ActionHandler dispatches each tapped
     * link.
     */
    override fun onAction(link: Link): Link {
        field.clearFocus()
        a.hideKeyboard(field)
        return link
    }
}
