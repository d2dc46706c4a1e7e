/*
 * Switches the page header into search mode when invoked with the main activity. It copies the
 * menu controller's current state with search turned on, the action button and menu items removed
 * and search callbacks installed. It focuses the search field only once per fragment and routes
 * later link clicks through a search interceptor.
 */
package nl.brileto.designtest

import android.app.Activity
import android.view.View
import android.widget.EditText
import nl.brileto.designtest.extensions.findByIdAndType
import nl.brileto.designtest.structure.Link

internal class HandleSearchAction(private val pageFragment: PageFragment, private val link: Link) : Function2<Activity, View, Unit> {
    override fun invoke(a: Activity, currentView: View) {
        if (a is MainActivity) {
            val controller = pageFragment.menuController
            val data = controller?.current
            val searchField = currentView.findByIdAndType<EditText>(R.id.header_search_field)
            // With no controller or current state, the header is left as is, but the link
            // interceptor and background are still set.
            if (data != null) {
                val updateCallback = HandleSearchUpdateCallback(a)
                val buttonCallback = HandleSearchButtonCallback(pageFragment)
                val result = data.copy(searchEnabled = true, searchText = a.getString(R.string.app_search), searchQueryCallbackHolder = updateCallback, searchButtonClick = buttonCallback, actionButton = null, menuItems = emptyList())
                pageFragment.menuController?.update(result)
                // The flag limits the deferred focus to the first search action on this fragment,
                // and posting moves the focusing to a later turn of the view's message queue.
                if (!pageFragment.hasSearchBeenFocusedBefore) {
                    pageFragment.hasSearchBeenFocusedBefore = true
                    searchField.post(HandleSearchFocusRunnable(searchField, a))
                }
            }

            pageFragment.linkInterceptor = HandleSearchLinkInterceptor(searchField, a)

            pageFragment.basePage?.let(pageFragment::setBackground)//Initially set background
        }
    }
}
