/*
 * Asks the recycler view's adapter to refresh its items, but only when that adapter is a
 * WidgetScrollAdapter; any other adapter, or none, is left alone.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import nl.brileto.designtest.support.WidgetScrollAdapter

internal object NotifyUpdateAction : Function2<Activity, View, Unit> {
    override fun invoke(a: Activity, currentView: View) {
        val adapter = currentView.findViewById<RecyclerView>(R.id.my_recycler_view).adapter
        if (adapter is WidgetScrollAdapter) {
            adapter.itemBasedNotifyDataSetChanged()
        }
    }
}
