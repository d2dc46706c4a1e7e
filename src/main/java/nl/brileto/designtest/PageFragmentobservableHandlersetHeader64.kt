package nl.brileto.designtest

import android.view.View
import nl.brileto.designtest.structure.Page

/** The plain float button opens its link. */
internal class PageFragmentobservableHandlersetHeader64(private val outer: PageFragmentobservableHandlersetHeader6, private val floatButton: Page.FloatButton) : View.OnClickListener {
    override fun onClick(v: View) {
        ActionHandler.widgetRequestsNavigationToLink(null, floatButton.link, outer.fragment, outer.activity)
    }
}
