/*
 * Adds one in-page tab for a PageTab to the page's TabLayout and queues the tab's link with the
 * activity. PageFragment.drawInPageTabs calls it once per tab, after clearing the tab listeners so
 * the first added tab's auto-selection opens nothing.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.design.widget.TabLayout
import android.view.View
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.datastructures.PageTab

internal class AddInPageTabAction(private val pageTab: PageTab) : (Activity, View) -> Unit {
    override fun invoke(a: Activity, view: View) {
        view.findViewById<TabLayout>(R.id.tabs).apply {
            val tab = newTab()
            tab.setText(pageTab.title)
            // TabLayout selects a tab added to an empty layout, which can fire the selection
            // listener.
            this.addTab(tab)

            // The tab's link is queued through Async with the activity.
            Async.addToQueue(pageTab.link, a)
        }
    }
}
