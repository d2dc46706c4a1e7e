/*
 * Shows or hides the pull-to-refresh spinners of a page fragment's view. Both swipe layouts are
 * set from the fragment's last_loader_state, so visible only picks when that state is applied.
 * Whether a show is instant picks between posting now and posting with a delay.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View

internal class ShowLoaderAction(
        private val fragment: PageFragment,
        private val visible: Boolean,
        private val instant: Boolean
) : (Activity, View) -> Unit {
    override fun invoke(a: Activity, view: View) {
        // The runnable reads fragment.last_loader_state when it runs, not visible. A hide issued
        // during the delay therefore wins.
        val applyLoaderState = Runnable({
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setRefreshing(fragment.last_loader_state)
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_single).setRefreshing(fragment.last_loader_state)
        })
        if (visible) {
            if (instant) {
                // Even an instant show goes through post, so it runs on a later turn of the view's
                // message loop rather than inside this call.
                view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).post(applyLoaderState)
            } else {
                // A show is delayed by 1000 ms, while a hide runs at once.
                view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).postDelayed(applyLoaderState, 1000)
            }
        } else {
            applyLoaderState.run()
        }
    }
}
