/*
 * Parses a link from either a bare string or a JSON object. The companion factories pick a Types
 * entry by scheme prefix, and the constructor strips that prefix into url. Every other field is
 * read from the object, or from an empty one, so a string link gets all defaults. The parameters
 * become form data for the request and, together with url, the page cache key.
 */
package nl.brileto.designtest.structure

import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.actions.ChooseTagsAction
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getOptionalBoolean
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.support.FormData
import org.json.JSONObject

/**
 * A link is "<scheme>:<target>" (see README, JSON keys). url holds the target, full_url the whole
 * string; the other fields come from the link object, when there is one.
 */
open class Link protected constructor(val full_url: String, private val type: Types, obj: JSONObject?) {

    /**
     * typeOf tries the schemes in this order and takes the first prefix that matches; anything
     * that matches none is NoAction.
     */
    enum class Types(val scheme: String) {
        InternActionLink("intern-action:"),
        MultiLink("multi:"),
        InternLink("intern-link:"),
        InternCallback("intern-callback:"),
        InternUploadLink("intern-upload:"),
        Alert("intern-alert:"),
        NoteEditor("intern-note-editor:"),
        ChooseTags("intern-choose-tags:"),
        Reaction("intern-reaction:"),
        InlineSubmit("intern-inline-submit:"),
        Search("intern-search:"),
        ScrollToGroup("intern-scroll-to-group:"),
        /**
         * A bare prefix, so both http and https addresses match.
         */
        External("http"),
        NoAction("no-action:")
    }

    class Item(obj: JSONObject) {
        val icon: String = obj.getStringWithDefault("icon", "")
        val title: String = obj.getStringWithDefault("title", "")
        val link: Link = obj.optLink("link")
    }

    class SaveButton(obj: JSONObject) {
        val icon: String = obj.getStringWithDefault("icon", "md-check")
        val link: Link = obj.optLink("link")
    }

    class SendAsOption(obj: JSONObject) {
        val title: String = obj.getStringWithDefault("title", "")
        val value: String = obj.getStringWithDefault("value", "", false)
    }

    /**
     * An empty object stands in when there is none, so every field below gets its default.
     */
    private val o = obj ?: JSONObject()

    /** The external address keeps its scheme; every other type drops it. */
    val url: String = if (type == Types.External || !full_url.startsWith(type.scheme)) full_url else full_url.substring(type.scheme.length)

    /** Nullable keys and values are accepted (EiInternReaction writes String? pairs); null keys are dropped when sent. */
    val parameters: MutableMap<String?, String?> = LinkedHashMap<String?, String?>().apply {
        // Non-string values arrive in their string form, and the LinkedHashMap keeps the server's
        // key order. That order also shows in the cache key, so equal parameters in another order
        // give another key.
        o.optJSONObject("parameters")?.let { p -> p.keys().forEach { put(it, p.getString(it)) } }
    }

    val preloading: Boolean = o.optBoolean("preloading", false)
    val preloading_time: Int = o.optInt("preloading_time", -1)
    var linkContent: JSONObject? = o.optJSONObject("content")

    val title: String = o.getStringWithDefault("title", "")
    val message: String = o.getStringWithDefault("message", "")
    val close_text: String = o.getStringWithDefault("close_text", "OK")
    var currentValue: String = o.getStringWithDefault("current_value", "", false)
    val save_button: SaveButton? = o.optJSONObject("save_button")?.let { SaveButton(it) }
    val tags: List<ChooseTagsAction.Tag> = o.getJSONObjectArray("tags").map { ChooseTagsAction.Tag.fromJSON(it) }
    val items: List<Item> = o.getJSONObjectArray("items").map { Item(it) }

    val imageCurrentValue: String? = o.optString("image_current_value", null)
    val sendAsOptions: List<SendAsOption> = o.getJSONObjectArray("send_as_options").map { SendAsOption(it) }
    val sendAsLabel: String = o.getStringWithDefault("send_as_label", "")
    val sendAsCurrentValue: String? = o.optString("send_as_current_value", null)
    val sendAsSubmitName: String = o.getStringWithDefault("send_as_submit_name", "send_as")
    val messageSubmitName: String = o.getStringWithDefault("message_submit_name", "message")
    val messageCurrentValue: String = o.getStringWithDefault("message_current_value", "", false)
    val imageSubmitName: String? = o.optString("image_submit_name", null)
    /**
     * A present key whose value is not a link still gives a no-action link, not null.
     */
    val imageUploadLink: Link? = if (o.has("image_upload_link")) o.optLink("image_upload_link") else null
    val imageAutoOpen: Boolean? = o.getOptionalBoolean("image_auto_open")

    var image_upload: PageFragment.ImageUploadSettings? = null

    /** Set on links opened from the navigation drawer: they start a new page stack. */
    var top_from_navigation = false

    fun setTopFromNavigation(top: Boolean) {
        top_from_navigation = top
    }

    /** The parameters as form fields, for the request this link makes. */
    fun parameterData(): FormData = FormData().apply { parameters.forEach { (k, v) -> if (k != null) put(k, v ?: "") } }

    fun equalsType(t: Types): Boolean = type == t

    /**
     * Only a link whose scheme matched nothing, including an empty one, counts as undefined.
     */
    fun isDefined(): Boolean = type != Types.NoAction

    /** Key of the page cache: the same target with the same parameters is the same page. */
    val hash: Int get() = (url + parameters.toString()).hashCode()

    /**
     * The text is like the cache key's, but uses full_url instead of url.
     */
    override fun toString(): String = "$full_url $parameters"

    companion object {
        /**
         * Matches by prefix only: "intern-link:home" gives InternLink, and url then becomes
         * "home".
         */
        private fun typeOf(s: String): Types =
                Types.values().firstOrNull { s.startsWith(it.scheme) } ?: Types.NoAction

        fun applyString(s: String): Link = Link(s, typeOf(s), null)

        /**
         * The type is taken as given. url is shortened only if full_url really starts with that
         * type's scheme; otherwise it stays whole.
         */
        fun applyString(s: String, type: Types): Link = Link(s, type, null)

        fun apply(obj: JSONObject?): Link {
            // A missing url key or a null object gives an empty string, which matches no scheme
            // and so makes a no-action link.
            val s = obj?.optString("url", "") ?: ""
            return Link(s, typeOf(s), obj)
        }

        fun createNoActionLink(): Link = applyString("")
    }
}
