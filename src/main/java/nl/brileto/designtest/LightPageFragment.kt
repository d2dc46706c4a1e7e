/*
 * A vertical LinearLayout that inflates and binds a list of widgets directly, without the
 * RecyclerView, header or loading of PageFragment. Each call to loadWidgets replaces what was
 * shown before.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import nl.brileto.designtest.support.WidgetScrollAdapter
import nl.brileto.designtest.structure.Widget

/**
 * A small page without a list or header: it shows a few widgets one under the other inside another
 * view (the empty day of the calendar widget). Their links go to the page on top.
 */
class LightPageFragment(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    /**
     * Hidden widgets are filtered out first. An empty list leaves the layout empty.
     */
    fun loadWidgets(activity: Activity, widgets: List<Widget>) {
        removeAllViews()
        for (widget in WidgetScrollAdapter.filterHiddenObjects(widgets)) {
            // Inflated without attaching, so each view keeps its own layout params when addView
            // adds it.
            val view = activity.layoutInflater.inflate(widget.viewResourceIdentifier(), this, false)
            widget.activity = activity
            // The activity and view are set before configureView, which binds against them.
            widget.view = view
            // A delegate that is already set is kept. Otherwise the page on top is used, and it
            // stays null outside MainActivity.
            if (widget.delegate == null) widget.delegate = (activity as? MainActivity)?.bigFragmentManager?.getCurrentActive()
            widget.configureView(view)
            addView(view)
        }
    }
}
