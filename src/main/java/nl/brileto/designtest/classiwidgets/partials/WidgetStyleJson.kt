/*
 * Turns a style object into a function of the node, so the default text colour can depend on the
 * node it is applied for. The JSON object is looked up once, and the returned lambda reads its
 * fields each time it runs.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getOptionalInt
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.WidgetStyle
import org.json.JSONObject

/**
 * Reads the text style object under key ({text_color, background_color, font_size, max_lines}).
 * A missing text_color takes defaultTextColor of the node the style is applied for; every other
 * missing field stays null, which leaves the view (or the caller's default) as it is.
 */
internal fun JSONObject.optWidgetStyle(key: String, defaultTextColor: ((Node) -> AppColor)? = null): (Node) -> WidgetStyle {
    // A missing key gives an empty object, so every field reads null, or the node default for
    // text_color.
    val style = optJSONObject(key) ?: JSONObject()
    return { node ->
        WidgetStyle(
                background_color = style.optColor("background_color"),
                text_color = style.optColor("text_color") ?: defaultTextColor?.invoke(node),
                max_lines = style.getOptionalInt("max_lines"),
                font_size = style.getOptionalInt("font_size"))
    }
}
