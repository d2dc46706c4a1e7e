/*
 * Binds the fragment's active widgets to its recycler view. Each widget gets a redraw hook that
 * refreshes only its own row. On first use, when the recycler view has no adapter, it sets up a
 * linear layout manager, a scroll listener that feeds the menu controller, and the fragment's
 * shared adapter. It then pushes the filtered widget list and applies the page's scroll-to-top or
 * scroll-to-bottom flags.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.support.WidgetScrollAdapter
import nl.brileto.designtest.utilities.AlmaLog

internal class MainContentApplier(private val pageFragment: PageFragment, private val recyclerView: RecyclerView, private val rootView: View, private val page: Page) : Function2<Activity, View, Unit> {
    override fun invoke(a: Activity, currentView: View) {

        val adapter = recyclerView.adapter

        for (widget in pageFragment.getCurrentActiveWidgets()) {
            // The hook looks up the adapter and the widget's row when it is called, so it follows
            // later list updates. Posting the notify defers it to a later turn of the main loop.
            widget.request_redraw = {
                val adapter = recyclerView.adapter
                if (adapter is WidgetScrollAdapter) {
                    val id = adapter.getIndexOfWidget(widget)
                    if (id != null) {
                        rootView.findViewById<RecyclerView>(R.id.my_recycler_view).post({
                            rootView.findViewById<RecyclerView>(R.id.my_recycler_view).adapter?.notifyItemChanged(id)
                        })

                        AlmaLog.d("invalidate " + id)
                    } else {
                        AlmaLog.e(Exception("Could not find widget to refresh in the current widget list " + widget))
                    }
                } else {
                    AlmaLog.e(Exception("Different adapter is used!! " + adapter + " " + widget))
                }
            }
        }

        if (adapter == null) {
            recyclerView.setHasFixedSize(true)
            recyclerView.clearOnScrollListeners()
            val layoutManager = LinearLayoutManager(a)
            layoutManager.isSmoothScrollbarEnabled = true
            recyclerView.layoutManager = layoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (a is MainActivity) {
                        val firstPosition = layoutManager.findFirstVisibleItemPosition()
                        // The offset is exact only while the first row is visible: a first row
                        // with its top at -40 gives 40. Once a later row is first, or no view is
                        // found, it reports 200.
                        val scrollY = if (firstPosition > 0) 200 else layoutManager.findViewByPosition(firstPosition)?.top?.times(-1) ?: 200
                        pageFragment.previous_scroll = scrollY
                        pageFragment.menuController?.setScrollY(scrollY)
                    }
                }
            })

            // An existing fragment adapter is reused rather than rebuilt, and hidden widgets are
            // filtered out before it receives them.
            if (pageFragment.adapter == null) {
                pageFragment.adapter = WidgetScrollAdapter(WidgetScrollAdapter.filterHiddenObjects(pageFragment.getCurrentActiveWidgets()), a, rootView.findViewById<RecyclerView>(R.id.my_recycler_view))
            }
            recyclerView.swapAdapter(pageFragment.adapter, true)
        }

        pageFragment.adapter?.update(WidgetScrollAdapter.filterHiddenObjects(pageFragment.getCurrentActiveWidgets()))

        if (page.scroll_to_top) {
            rootView.findViewById<RecyclerView>(R.id.my_recycler_view).scrollToPosition(0)
        }

        if (page.scroll_to_bottom) {
            // The delay lets the update above take effect first, and any exception is logged
            // rather than thrown.
            recyclerView.postDelayed({
                try {
                    recyclerView.smoothScrollToPosition(pageFragment.adapter?.itemCount ?: 0)
                } catch (e: Exception) {
                    AlmaLog.e(e)
                }
            }, 500)
        }
    }
}
