/*
 * Applies a freshly loaded page on the UI side. It records and renders the page, optionally
 * scrolls the list to the top and refreshes the activity's tabs when the response carries them. A
 * second later it caches the fragment, but only if nothing has changed in the meantime.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.utilities.datastructures.TabDescription
import org.json.JSONObject
import android.support.v7.widget.LinearLayoutManager

internal class LoadPageSuccessAction(private val pageFragment: PageFragment, private val resultPage: Page, private val settings: PageFragment.LoadSettings, private val response: JSONObject) : Function2<Activity, View, Unit> {
    override fun invoke(a: Activity, currentView: View) {
        pageFragment.showLoader(false)
        pageFragment.basePage = resultPage
        pageFragment.applyPage(resultPage)

        if (settings.isScrollToTop) {
            currentView.findViewById<RecyclerView>(R.id.my_recycler_view)?.layoutManager.let { if (it is LinearLayoutManager) it.smoothScrollToPosition(currentView.findViewById<RecyclerView>(R.id.my_recycler_view), RecyclerView.State(), 0) }
        }

        if (response.has("tabs") && a is MainActivity) {
            a.authenticationResult?.let {
                it.tabs = response.getJSONObjectArray("tabs").map { TabDescription(it) }
                a.setTabs(it)
            }
        }

        // The delayed cache runs only if the activity isn't finishing, is still the fragment's
        // activity and basePage is still this result. A newer load within that second therefore
        // prevents caching a stale page.
        currentView.postDelayed({ if (a.isFinishing) return@postDelayed else pageFragment.onActivityAvailable { _, _ -> if (a == pageFragment.activity) if (pageFragment.basePage == resultPage) pageFragment.doOnCurrentFragment { f -> if (f is PageFragment) f.cacheFragment() } } }, 1000)//Add cache on finish
    }
}
