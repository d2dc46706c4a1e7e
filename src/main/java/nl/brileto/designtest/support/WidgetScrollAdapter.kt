/*
 * Adapts a list of Widget objects to a RecyclerView. Each bind attaches the widget to the row's
 * view and the activity, tells it the list size and its neighbours, then lets it fill the view.
 * Recycling detaches it again, and update replaces the list as a whole.
 */
package nl.brileto.designtest.support

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import nl.brileto.designtest.extensions.indexOfNullable
import nl.brileto.designtest.structure.Widget

/**
 * The page's list: one row per visible widget, each inflated from the widget's own layout (the
 * layout id is the view type, so rows of one layout are recycled among themselves) and filled by
 * the widget's configureView.
 */
class WidgetScrollAdapter(private var widgets: List<Widget>, private val activity: Activity, private val rv: RecyclerView) : RecyclerView.Adapter<WidgetScrollAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var widget: Widget? = null
    }

    companion object {
        /**
         * The adapter shows every widget it is given, so hidden ones must be removed with this
         * first.
         */
        fun filterHiddenObjects(widgets: List<Widget>): List<Widget> = widgets.filter { !it.hidden }
    }

    fun update(widgets: List<Widget>) {
        this.widgets = widgets
        notifyDataSetChanged()
    }

    /** Rebinds every row in place, keeping the rows themselves. */
    fun itemBasedNotifyDataSetChanged() {
        notifyItemRangeChanged(0, widgets.size)
    }

    fun getIndexOfWidget(widget: Widget): Int? = widgets.indexOfNullable(widget)

    override fun getItemCount(): Int = widgets.size

    override fun getItemViewType(position: Int): Int = widgets[position].viewResourceIdentifier()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(activity.layoutInflater.inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val widget = widgets[position]
        val view = holder.itemView
        holder.widget = widget
        widget.activity = activity
        widget.view = view
        // The neighbour lists are views into the current list, so position 0 gets an empty
        // before-list and the last position an empty after-list.
        widget.setRecyclerSize(rv.width, rv.height, widgets.subList(0, position), widgets.subList(position + 1, widgets.size), view)
        widget.configureView(view)
    }

    override fun onViewRecycled(holder: Holder) {
        // Holder.widget remembers which widget was bound so it can be told the row is leaving.
        // Clearing it keeps a later recycle from notifying that widget twice.
        holder.widget?.onDetach(holder.itemView)
        holder.widget = null
    }
}
