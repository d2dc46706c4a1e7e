/*
 * Opens the float button's link through ActionHandler on the applier's page and activity. No
 * widget is passed, so the page is the nearest node.
 */
package nl.brileto.designtest

import android.view.View
import nl.brileto.designtest.structure.Page

/** The plain float button opens its link. */
internal class FloatButtonClickListener(private val applier: FloatButtonApplier, private val floatButton: Page.FloatButton) : View.OnClickListener {
    override fun onClick(v: View) {
        // widget is null, so ActionHandler takes the page as the link's nearest node.
        ActionHandler.widgetRequestsNavigationToLink(null, floatButton.link, applier.fragment, applier.activity)
    }
}
