/*
 * Base of every list widget, built from its JSON by the reflective factory below. A widget keeps
 * its form value and submit name. It reaches its page through delegate and its activity through a
 * fallback chain. It routes link opening and preloading through ActionHandler and Async, and
 * clearWidgetsWithName lets one widget empty related widgets on the same page.
 */
package nl.brileto.designtest.structure

import android.app.Activity
import android.view.View
import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.datastructures.WidgetMessage
import org.json.JSONObject

/**
 * One item of a page's list. The adapter inflates viewResourceIdentifier() and calls
 * configureView; links the widget opens go to the page that shows it (delegate).
 */
abstract class Widget(obj: JSONObject, parent: Node?) : Node(obj, parent) {

    /** Separator under the widget; null leaves the list's default one. */
    data class SeparatorSettings(val marginLeft: Int, val marginRight: Int) {
        companion object {
            fun full() = SeparatorSettings(0, 0)
        }
    }

    val widgetType: String = obj.optString("type", "")
    val hidden: Boolean = obj.optBoolean("hidden", false)
    /**
     * A widget in a group takes the group's identifier, one nested in another widget inherits that
     * widget's identifier, and any other widget gets an empty string.
     */
    val groupIdentifier: String = (parent as? Page.Group)?.identifier ?: (parent as? Widget)?.groupIdentifier ?: ""

    /** The form value sent under submitName; clearValue empties it. */
    var value: String? = if (obj.has("value") && !obj.isNull("value")) obj.getString("value") else null

    open val submitName: String = obj.optString("submit_name", "")
    /**
     * Derived from the whole JSON text, so any change in the object gives a new hash.
     */
    open var contentHash: Int = obj.toString().hashCode()

    var customSeparator: SeparatorSettings? = null
    var request_redraw: () -> Unit = {}
    var view: View? = null
    var delegate: PageFragment? = null
    /**
     * An explicitly set activity wins. Otherwise the delegate's activity is used, then the view's
     * context if that is an Activity.
     */
    var activity: Activity? = null
        get() = field ?: delegate?.activity ?: view?.context as? Activity

    abstract fun viewResourceIdentifier(): Int
    abstract fun configureView(view: View)
    open fun isSelectable(): Boolean = false
    open fun onMessage(message: WidgetMessage) {}
    open fun onDetach(view: View) {}
    open fun setRecyclerSize(width: Int, height: Int, before: List<Widget>, after: List<Widget>, view: View) {}

    override fun formData(): FormData = super.formData().apply {
        val v = value
        // An empty string is still sent, so a cleared field submits empty; a null value or a blank
        // submitName sends nothing.
        if (submitName.isNotBlank() && v != null) put(submitName, v)
    }

    fun openLink(link: Link) {
        val fragment = delegate
        val a = activity
        // Both a page and an activity are needed; without either one the request is only logged.
        if (fragment != null && a != null) {
            ActionHandler.widgetRequestsNavigationToLink(this, link, fragment, a)
        } else {
            AlmaLog.e(Exception("Widget $widgetType has no page to open $link"))
        }
    }

    fun preloadLink(link: Link) {
        (activity ?: view?.context)?.let { Async.addToQueue(link, it) }
    }

    open fun clearValue() {
        value = ""
        request_redraw()
    }

    /** Empties the other widgets of the shown page whose submit name or group is name. */
    fun clearWidgetsWithName(name: String) {
        // A blank name would match every widget with no submit name or group, so the method
        // returns early.
        if (name.isBlank()) return
        // Only group widgets of the shown page are searched, and this widget is excluded by
        // identity.
        delegate?.getPage()?.groups?.flatMap { it.widgets }
                ?.filter { it !== this && (it.submitName == name || it.groupIdentifier == name) }
                ?.forEach { it.clearValue() }
    }

    companion object {
        private val packages = listOf("classiwidgets", "eiwidgets", "widgets")

        /** The type string is the widget class's simple name; unknown types give null. */
        fun create(obj: JSONObject, parent: Node?): Widget? {
            val type = obj.optString("type", "")
            for (p in packages) {
                // For example, type "Header" is tried as classiwidgets.Header, then in eiwidgets,
                // then in widgets; the first class found that is a Widget is built.
                val c = try {
                    Class.forName("nl.brileto.designtest.$p.$type")
                } catch (e: ClassNotFoundException) {
                    continue
                }
                if (Widget::class.java.isAssignableFrom(c))
                    // The class must have a (JSONObject, Node) constructor. getConstructor throws
                    // otherwise, and that exception is not caught here.
                    return c.getConstructor(JSONObject::class.java, Node::class.java).newInstance(obj, parent) as Widget
            }
            AlmaLog.d("Unknown widget type '$type'")
            return null
        }
    }
}
