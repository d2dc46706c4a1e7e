/*
 * Hides the tab strip found in the given view by setting it to GONE, so it also takes no layout
 * space.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.design.widget.TabLayout
import android.view.View

internal object HideTabsAction : Function2<Activity, View, Unit> {
    override fun invoke(a: Activity, currentView: View) {
        val tabs: TabLayout = currentView.findViewById(R.id.tabs)

        tabs.visibility = View.GONE
    }
}
