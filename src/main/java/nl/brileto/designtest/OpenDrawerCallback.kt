/*
 * Header back callback that opens the navigation drawer of its activity.
 */
package nl.brileto.designtest

import android.app.Activity
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import nl.brileto.designtest.callbacks.AlmanCallback

internal class OpenDrawerCallback(private val activity: Activity) : AlmanCallback<View> {
        /**
         * The clicked view is ignored; any action opens the drawer from the start edge, animated.
         */
        override fun onAction(result: View) {
            // The activity's layout must contain R.id.drawer_layout, or findViewById returns null
            // here.
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, true)
        }
}
