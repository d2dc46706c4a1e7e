/*
 * Turns a tapped link into what it does. widgetRequestsNavigationToLink drops taps on pages that
 * are no longer on top, lets the page's linkInterceptor swap the link, and packs the link with its
 * activity, page, widget and nearest node into a DepInjection. It then branches on the link type:
 * it pushes a PageFragment, hands the DepInjection to an action class, or posts the page's form
 * through RestClient. An answer from a callback goes to the widget, then its actions run, and then
 * handleOnDone submits the save link of a note editor or tag choice. A link type that the when
 * does not list does nothing.
 */
package nl.brileto.designtest

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import nl.brileto.designtest.actions.ChooseTagsAction
import nl.brileto.designtest.actions.EiInternReaction
import nl.brileto.designtest.actions.EventInsight
import nl.brileto.designtest.actions.InternAction
import nl.brileto.designtest.extensions.openPdfExternalWithIntent
import nl.brileto.designtest.extensions.openUrlExternalWithIntent
import nl.brileto.designtest.extensions.putLink
import nl.brileto.designtest.extensions.putParentNode
import nl.brileto.designtest.link.InternInlineSubmitCallback
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.TestHelperClass
import nl.brileto.designtest.utilities.datastructures.WidgetMessage
import org.json.JSONObject

/**
 * Where every tapped link goes: by its type it opens a page, runs an action or a dialog, sends a
 * request or leaves the app.
 */
object ActionHandler {

    /** What an action needs: the link, where it was tapped (widget, page) and the nearest node for colours. */
    class DepInjection(val link: Link, val activity: Activity, val page_fragment: PageFragment, val option_widget: Widget?, val closestNode: Node)

    /**
     * Runs when an action has finished. A saved note editor sends its text as "value", a saved tag
     * choice each tag's submit name with true or false, with its save button's link. The widget that
     * started the action is redrawn once the answer's actions have started, unless the page is then
     * reloading: the reload binds it anew.
     */
    fun handleOnDone(dep: DepInjection) {
        /**
         * Only a defined save link of a note editor or tag choice is submitted. Every other
         * finished action goes straight on to the redraw below.
         */
        val save = dep.link.save_button?.link
        val editor = dep.link.equalsType(Link.Types.NoteEditor)
        if (save != null && save.isDefined() && (editor || dep.link.equalsType(Link.Types.ChooseTags))) {
            if (editor) save.parameters["value"] = dep.link.currentValue
            // For a note editor holding "hi" with tag "urgent" selected, the save link gets
            // value=hi and urgent=true.
            dep.link.tags.forEach { save.parameters[it.submitName] = it.currentSelected.toString() }
            // A widget opens the save link itself. Without a widget, the page follows the link
            // directly rather than only queueing it.
            dep.option_widget?.openLink(save) ?: dep.page_fragment.widgetRequestsNavigationToLinkWithoutWidget(save, true)
        }
        /**
         * last_loader_state is read when the posted block runs, so a reload started by the save
         * link in the meantime suppresses the redraw.
         */
        Handler().post { if (!dep.page_fragment.last_loader_state) dep.option_widget?.request_redraw?.invoke() }
    }

    /**
     * Every tap ends up here: from widgets, the float button, header icons, answer actions and
     * push links. widget is null when no widget started it.
     */
    fun widgetRequestsNavigationToLink(widget: Widget?, link: Link, fragment: PageFragment, activity: Activity) {
        // A page that is no longer on top ignores taps, unless it runs its actions directly (the drawer).
        if (activity is MainActivity && fragment.isAdded && !fragment.shouldInvokeActionsDirect() && !activity.bigFragmentManager.isSameAsStackTop(fragment)) return
        // The search page's interceptor, for example, closes the keyboard and returns the same
        // link.
        val target = fragment.linkInterceptor?.onAction(link) ?: link
        // The nearest node is the widget, else the shown page, else an empty node with no parent,
        // so an action always has one.
        val dep = DepInjection(target, activity, fragment, widget, widget ?: fragment.getPage() ?: Node(JSONObject(), null))
        AlmaLog.d("Open link $target")
        when {
            target.equalsType(Link.Types.InternLink) -> openPage(dep)
            // "testloop/<path>" walks the page list that <path> answers with.
            target.equalsType(Link.Types.InternActionLink) -> if (target.url.startsWith("testloop/"))
                // "testloop/a/b" becomes the link "intern-link:a/b". The test loop keeps the
                // original page, widget and node.
                TestHelperClass.openTestLoop(DepInjection(Link.applyString("intern-link:" + target.url.substringAfter('/')), activity, fragment, widget, dep.closestNode))
            else InternAction().openInternAction(dep)
            target.equalsType(Link.Types.Alert) -> EventInsight().handleInternAlert(dep)
            target.equalsType(Link.Types.NoteEditor) -> EventInsight().handleInternNoteEditor(dep)
            target.equalsType(Link.Types.ChooseTags) -> ChooseTagsAction().handleInternChooseTags(dep)
            target.equalsType(Link.Types.Reaction) -> EiInternReaction.openPopup(dep)
            target.equalsType(Link.Types.InlineSubmit) -> inlineSubmit(dep)
            target.equalsType(Link.Types.InternCallback) -> callback(dep)
            target.equalsType(Link.Types.InternUploadLink) -> fragment.uploadImage(target, activity)
            // Choosing an entry sends that entry's link through this method again, with the same
            // widget and page.
            target.equalsType(Link.Types.MultiLink) -> AlertDialog.Builder(activity)
                    .setItems(target.items.map { it.title }.toTypedArray()) { _, i -> widgetRequestsNavigationToLink(widget, target.items[i].link, fragment, activity) }
                    .show()
            // Deferred until the page has its view. The in-page tabs are hidden after the search
            // is set up.
            target.equalsType(Link.Types.Search) -> fragment.onActivityAvailable { a, v ->
                HandleSearchAction(fragment, target).invoke(a, v)
                HideTabsAction.invoke(a, v)
            }
            target.equalsType(Link.Types.ScrollToGroup) -> InternAction().scrollToGroupLink(dep)
            target.equalsType(Link.Types.External) ->
                if (target.url.substringBefore('?').endsWith(".pdf", true)) activity.openPdfExternalWithIntent(target.url) else activity.openUrlExternalWithIntent(target.url)
        }
    }

    /** Pushes a page for the link; a link from the drawer first closes the open stack and starts a new one. */
    private fun openPage(dep: DepInjection) {
        // Pages can only be pushed from MainActivity; from any other activity the link is ignored.
        val activity = dep.activity as? MainActivity ?: return
        // The new page gets the tapping page's tabIndex, so it stays in the same bottom tab.
        val page = PageFragment.newInstance(activity, dep.page_fragment.tabIndex)
        page.arguments = Bundle().apply {
            putLink(dep.link)
            putParentNode(dep.closestNode)
        }
        // A pushed page shows a back button instead of the drawer button (see setHeader).
        page.pushed = true
        if (dep.link.top_from_navigation) {
            activity.bigFragmentManager.closeStack()
            page.newStack = true
        }
        activity.bigFragmentManager.push(page, BigFragmentManager.Animation.SLIDE_BOTTOM)
    }

    /** The fields of the page's widgets and the link's parameters, as a form. */
    private fun formOf(dep: DepInjection) = dep.page_fragment.getCurrentActiveWidgets().fold(nl.brileto.designtest.support.FormData()) { form, w -> form.apply { putAll(w.formData()) } }
            .apply { putAll(dep.link.parameterData()) }

    /**
     * Shows a progress dialog, then posts the form to the link. The dialog, activity and page go
     * to InternInlineSubmitCallback, which receives the answer.
     */
    private fun inlineSubmit(dep: DepInjection) {
        val dialog = ProgressDialog(dep.activity)
        dialog.setMessage(dep.activity.getString(R.string.app_loading_intern_inline_submit))
        dialog.show()
        RestClient.getDefaultConnection().post(dep.link, formOf(dep), InternInlineSubmitCallback(dialog, dep.activity, dep, dep.page_fragment))
    }

    /**
     * The answer goes back to the widget as UPDATE_VALUE_FROM_CALLBACK (submit_name, result,
     * response; error on failure) and its actions are run.
     */
    private fun callback(dep: DepInjection) {
        // Builds one UPDATE_VALUE_FROM_CALLBACK message keyed by the link's url. fill adds the
        // outcome-specific parameters before it is sent.
        fun tell(fill: (WidgetMessage) -> Unit) {
            val message = WidgetMessage(WidgetMessage.Type.UPDATE_VALUE_FROM_CALLBACK, dep.link.url)
            // submit_name is null when the link did not come from a widget.
            message.parameters["submit_name"] = dep.option_widget?.submitName
            fill(message)
            // A widget gets the message alone. Without a widget, every active widget of the page
            // hears it.
            dep.option_widget?.onMessage(message) ?: dep.page_fragment.broadcastMessage(message)
        }
        RestClient.getDefaultConnection().post(dep.link, formOf(dep), object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                tell {
                    it.parameters["result"] = response.optJSONObject("result")
                    it.parameters["response"] = response
                }
                // The answer's actions start before handleOnDone, so its redraw post comes after
                // them.
                dep.page_fragment.handleOptionalActionFromJson(response)
                handleOnDone(dep)
            }

            override fun fail(error: Exception) {
                tell { it.parameters["error"] = error.message ?: "" }
                // With a widget, the failure is reported only through the message. A dialog
                // appears only when no widget started the call.
                if (dep.option_widget == null) dep.page_fragment.showErrorDialogFromString(error.message ?: "")
            }
        })
    }
}
