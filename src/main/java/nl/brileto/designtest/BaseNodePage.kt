/*
 * A Node that can also carry a list of widgets, which stays null until content is fetched for it.
 */
package nl.brileto.designtest

import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import org.json.JSONObject

/**
 * A node that can show content fetched for it: a search with results puts its first section's
 * nodes in linkContent.
 */
open class BaseNodePage(obj: JSONObject, parent: Node?) : Node(obj, parent) {
    /**
     * Null means no fetched content. An empty list means content was fetched but had no widgets.
     */
    var linkContent: List<Widget>? = null
}
