/*
 * Connects the floating search bar to ContainerAppData.search. Each text change starts a search
 * for the new query. Results and errors come back through the Result callback and are both passed
 * to runOnUiThread, since updating the adapter and showing a toast must happen on the main thread.
 * An error is shown as AlmaLog's readable text in a long toast.
 */
package nl.brileto.designtest.activities

import android.app.Activity
import android.widget.Toast
import com.arlib.floatingsearchview.FloatingSearchView
import nl.brileto.designtest.loginfragments.EventInsightContainerFragment
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.ContainerAppData

/**
 * Each change of the search text asks the server for the matching events and shows them.
 */
class QueryChangeListener(
        private val activity: Activity,
        private val appData: ContainerAppData,
        private val adapter: EventInsightContainerFragment.EventAdapter
) : FloatingSearchView.OnQueryChangeListener {

    override fun onSearchTextChanged(oldQuery: String, newQuery: String) {
        appData.search(newQuery, object : ContainerAppData.Result<List<ContainerAppData.App>> {
            override fun success(done: List<ContainerAppData.App>) {
                activity.runOnUiThread { adapter.update(done) }
            }

            override fun fail(error: Throwable) {
                activity.runOnUiThread { Toast.makeText(activity, AlmaLog.humanError(activity, error), Toast.LENGTH_LONG).show() }
            }
        })
    }
}
