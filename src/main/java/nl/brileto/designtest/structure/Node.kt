/*
 * Parses a node's optional "style" object into color slots and resolves colors through the parent
 * chain. colorWithName checks the node's own map, then asks the parent, then uses built-in
 * defaults, with special fallbacks for the top bar, header, icon and link slots. Subclasses pass
 * their JSON and parent to this constructor, so every node's style is read when it is built.
 */
package nl.brileto.designtest.structure

import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONException
import org.json.JSONObject

open class Node(obj: JSONObject, internal var parent: Node?) {

    enum class Colors {
        BaseColor,
        ContrastColor,
        HighlightColor,
        TextColor,
        BackgroundColor,
        DeselectedTabForegroundColor,
        SelectedTabBackgroundColor,
        SeparatorColor,
        ForegroundColor,
        LowlightColor,
        HeaderBackgroundColor,
        HeaderTextColor,
        SelectedIconColor,
        DeselectedIconColor,
        TopBarColor,
        TopBarTextColor,
        LinkColor,
        BrandBackgroundColor,
        PlaceholderColor,
        SubTitleColor,
        InvertedTextColor
    }

    /**
     * Holds only slots whose key was present and non-null in "style"; unset slots resolve through
     * the parent or the defaults.
     */
    var colors: MutableMap<Colors, AppColor> = HashMap()

    init {
        // JSON style keys mapped to their color slots
        val options: MutableMap<String, Colors> = HashMap()
        options["base"] = Colors.BaseColor
        options["contrast"] = Colors.ContrastColor
        options["highlight"] = Colors.HighlightColor
        options["text_color"] = Colors.TextColor
        options["background"] = Colors.BackgroundColor
        options["tab_low_light"] = Colors.DeselectedTabForegroundColor
        options["tab_high_light_back"] = Colors.SelectedTabBackgroundColor
        options["separator_color"] = Colors.SeparatorColor
        options["foreground_color"] = Colors.ForegroundColor
        options["inverted_text_color"] = Colors.InvertedTextColor
        options["lowlight_color"] = Colors.LowlightColor
        options["header_text_color"] = Colors.HeaderTextColor
        options["header_background_color"] = Colors.HeaderBackgroundColor
        options["top_bar_color"] = Colors.TopBarColor
        options["top_bar_text_color"] = Colors.TopBarTextColor
        options["tab_high_icon"] = Colors.SelectedIconColor
        options["tab_low_icon"] = Colors.DeselectedIconColor
        options["branded_background"] = Colors.BrandBackgroundColor
        options["placeholder"] = Colors.PlaceholderColor
        options["subtitle"] = Colors.SubTitleColor

        // Without a "style" object the map stays empty; only known keys are read, and keys holding
        // JSON null are filtered out.
        obj.optJSONObject("style")?.let { style ->
            val set: List<String> = options.keys.filter { key -> style.has(key) && !style.isNull(key) }

            for (key in set) {
                // A JSONException on one key is logged and the loop moves to the next key, so one
                // bad entry does not drop the others.
                try {
                    val value: Any = style[key]
                    // A value may be a color string or a JSON object; numbers, booleans and arrays
                    // are logged and leave the slot unset.
                    if (value is String) {
                        val color = AppColor(value)
                        colors[options[key]!!] = color
                    } else if (value is JSONObject) {
                        val color = AppColor(value)
                        colors[options[key]!!] = color
                    } else {
                        AlmaLog.e(Exception("Unknown color type '$key'!!"))
                    }
                } catch (e: JSONException) {
                    AlmaLog.e(e)
                }
            }
        }
    }


    open fun formData(): FormData {
        return FormData()
    }

    /**
     * Returns this node first, then each ancestor up to the root, e.g. [page, result] for a page
     * built by AuthenticationResult.
     */
    fun findParents(): List<Node> {
        val list = parent?.findParents() ?: emptyList()
        return listOf(this) + list
    }

    companion object {
        /**
         * Fallback used once no node in the chain sets a slot; TopBarColor, TopBarTextColor and
         * LinkColor get the else color here, as colorWithName resolves them by other rules.
         */
        fun defaultColors(style: Colors): AppColor {
            return when (style) {
                Colors.BaseColor -> AppColor("#dddddd")
                Colors.HighlightColor -> AppColor("#6b6b6b")
                Colors.BackgroundColor -> AppColor("#ffffff")
                Colors.TextColor -> AppColor("#333333")
                Colors.InvertedTextColor -> AppColor("#ffffff")
                Colors.ContrastColor -> AppColor("#969696")
                Colors.SeparatorColor -> AppColor("#bcbcbc")
                Colors.DeselectedTabForegroundColor -> AppColor("#969696")
                Colors.SelectedTabBackgroundColor -> AppColor("#000000")
                Colors.ForegroundColor -> AppColor("#ffffff")
                Colors.LowlightColor -> AppColor("#bbbbbb")

                Colors.HeaderBackgroundColor -> AppColor("#ffffff")
                Colors.HeaderTextColor -> AppColor("#000000")
                Colors.SelectedIconColor -> AppColor("#ffffff")
                Colors.DeselectedIconColor -> AppColor("#000000")
                Colors.PlaceholderColor -> AppColor("#aaaaaa")
                Colors.SubTitleColor -> AppColor("#555555")
                // The brand background default is a horizontal gradient of two color stops, not a
                // flat color.
                Colors.BrandBackgroundColor -> {
                    AppColor(JSONObject("{\"colors\":[{\"color\":\"#fd8c00\",\"percentage\":0.1},{\"color\":\"#f83700\",\"percentage\":0.8}],\"type\":\"horizontal-gradient\"}"))
                }
                else -> AppColor("#ff8888")
            }
        }
    }

    /**
     * Resolves a slot for this node: own map first, then ancestors, then a fallback that depends
     * on the slot.
     */
    fun colorWithName(stylename: Colors): AppColor {

        return when (stylename) {
            // The parent is asked through colorWithNameNullable, which yields a color whenever a
            // parent exists, so these inner fallbacks apply only at a root lacking the slot; e.g.
            // a root without top_bar_color uses its resolved BaseColor.
            Colors.TopBarColor,
            Colors.TopBarTextColor,
            Colors.HeaderBackgroundColor,
            Colors.HeaderTextColor ->
                this.colors[stylename]
                        ?: parent?.colorWithNameNullable(stylename) ?:

                when(stylename){
                    Colors.TopBarColor -> this.colorWithName(Colors.BaseColor)
                    Colors.TopBarTextColor -> AppColor.white()
                    Colors.HeaderBackgroundColor -> AppColor.transparent()
                    Colors.HeaderTextColor -> this.colorWithName(Colors.TextColor)
                    else -> AppColor.black()
                }

            //Override highlight for icons
            Colors.SelectedIconColor ->
                this.colors[stylename]
                        ?: parent?.colorWithNameNullable(stylename) ?: AppColor.white()
            // Falls back to the resolved TextColor, so deselected icons match the text when no
            // node sets tab_low_icon.
            Colors.DeselectedIconColor ->
                this.colors[stylename]
                        ?: parent?.colorWithNameNullable(stylename) ?: this.colorWithName(Colors.TextColor)

            // LinkColor has no style key, so it is always computed from this node's resolved
            // colors.
            Colors.LinkColor -> {
                val linkColor = this.colorWithName(Colors.BaseColor)
                val backgroundColor = this.colorWithName(Colors.BackgroundColor)
                val highlightColor = this.colorWithName(Colors.HighlightColor)

                // Base wins if it contrasts with the background, otherwise highlight, otherwise
                // the fixed classi_blue.
                when {
                    linkColor.isContrasting(backgroundColor) -> linkColor
                    highlightColor.isContrasting(backgroundColor) -> highlightColor
                    else -> AppColor.classi_blue
                }
            }

            else -> {
                // Recursing with colorWithName lets each ancestor apply its own lookup, so
                // defaults are reached only at the root.
                this.colors[stylename] ?: parent?.colorWithName(stylename) ?: defaultColors(stylename)
            }
        }
    }

    /**
     * Returns null only for a root that lacks the slot in its own map; with a parent, the parent's
     * colorWithName always produces a color.
     */
    fun colorWithNameNullable(stylename: Colors): AppColor? {
        return this.colors[stylename]
            ?: parent?.colorWithName(stylename)
    }

}
