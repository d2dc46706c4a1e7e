/*
 * Maps a speed-dial selection back to its Link.Item by the id FloatButtonApplier gave it, and
 * opens that link on the applier's page.
 */
package nl.brileto.designtest

import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import nl.brileto.designtest.structure.Link

/** A chosen speed-dial item opens the link of the item with the same id; the menu then closes. */
internal class FloatMenuItemSelectedListener(private val applier: FloatButtonApplier, private val items: List<Pair<Int, Link.Item>>) : SpeedDialView.OnActionSelectedListener {
    override fun onActionSelected(actionItem: SpeedDialActionItem): Boolean {
        // An id with no match opens nothing. Only the first pair with the id is used.
        items.firstOrNull { it.first == actionItem.id }?.let {
            ActionHandler.widgetRequestsNavigationToLink(null, it.second.link, applier.fragment, applier.activity)
        }
        // Returning false also lets the SpeedDialView handle the selection.
        return false
    }
}
