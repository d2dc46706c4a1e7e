/*
 * Keeps the in-page tab content and scroll position in step with the TabLayout. On each selection
 * it saves the list position of the tab being left, switches the fragment's selected index and
 * opens that tab's page. After layout it restores the position saved for the new tab. The saved
 * positions live in PageFragment.tabPosition, keyed by tab index.
 */
package nl.brileto.designtest

import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Added by drawInPageTabs only after the first tab was selected, so the initial selection is
 * opened there, not here.
 */
class InPageTabSelectedListener(private val fragment: PageFragment, private val view: View) : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Called before selectedInPageTabTab changes, so the scroll is stored while the
                // previous tab's index is still set.
                fragment.storeOldScroll()
                // A null tab falls back to position 0.
                fragment.selectedInPageTabTab = tab?.getPosition() ?: 0;
                // Reselecting reloads the same tab's content but does not restore a scroll
                // position.
                fragment.openInPageTab(fragment.selectedInPageTabTab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // This saves the position of the tab being left, because selectedInPageTabTab
                // still holds that tab's index.
                fragment.storeOldScroll()
                fragment.selectedInPageTabTab = tab?.getPosition() ?: 0;
                fragment.openInPageTab(fragment.selectedInPageTabTab)

                // Restore the scroll position stored for this tab once the list has been laid out
                view.findViewById<RecyclerView>(R.id.my_recycler_view).post {
                    // With no pair stored for this tab, the list is not scrolled.
                    val stored = fragment.tabPosition.get(fragment.selectedInPageTabTab)
                    // Example: a stored pair (5, -120) scrolls item 5 to sit 120 px above the
                    // list's top edge.
                    stored?.let {
                        (view.findViewById<RecyclerView>(R.id.my_recycler_view).getLayoutManager() as LinearLayoutManager)
                                .scrollToPositionWithOffset(stored.first, stored.second)
                    }
                }
            }

}
