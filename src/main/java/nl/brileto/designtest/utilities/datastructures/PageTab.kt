/*
 * Holds a tab's title and Link. The JSON constructor turns a missing title into an empty string
 * and reads link with optLink.
 */
package nl.brileto.designtest.utilities.datastructures

import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.structure.Link
import org.json.JSONObject

/** An in-page tab: its title and the link of the page shown under it. */
class PageTab(val title: String, val link: Link) {
    constructor(obj: JSONObject) : this(obj.optString("title", ""), obj.optLink("link"))
}
