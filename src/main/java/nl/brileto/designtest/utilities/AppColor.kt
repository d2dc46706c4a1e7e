/*
 * Wraps an ARGB int plus optional gradient stops parsed from style JSON. The int drives toInt and
 * the alpha and brightness helpers. The gradient lists matter only to equality, toString and
 * callers that read them. The companion gives fixed colours and looks up a Node's style colours.
 */
package nl.brileto.designtest.utilities

import android.graphics.Color
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.structure.Node
import org.json.JSONObject

/**
 * A colour from the server style: a flat colour ("normal") or a horizontal gradient. A gradient's
 * toInt() is its first colour. setAlpha changes this colour; the other modifiers return a new one.
 * Colours compare by value, so equal styles compare equal.
 */
class AppColor {
    /**
     * Packed ARGB as android.graphics.Color reads it, and the only field setAlpha changes.
     */
    private var color: Int
    var type: String = "normal"
        private set
    var gradient_colors: List<Int> = emptyList()
        private set
    var gradient_percentages: List<Float> = emptyList()
        private set

    constructor(color: Int) {
        this.color = color
    }

    /**
     * "#rrggbb" or "#aarrggbb"; anything else throws IllegalArgumentException.
     */
    constructor(color: String) : this(Color.parseColor(color))

    /**
     * {"type":"horizontal-gradient","colors":[{"color":"#..","percentage":0.1},..]}
     */
    constructor(obj: JSONObject) {
        val stops = obj.getJSONObjectArray("colors")
        type = obj.optString("type", "horizontal-gradient")
        // A stop without a valid colour string throws, so one bad stop fails the whole colour. A
        // missing percentage becomes 0.
        gradient_colors = stops.map { Color.parseColor(it.getString("color")) }
        gradient_percentages = stops.map { it.optDouble("percentage", 0.0).toFloat() }
        // An empty colors array gives a transparent colour rather than failing.
        color = gradient_colors.firstOrNull() ?: Color.TRANSPARENT
    }

    fun toInt(): Int = color

    /**
     * White on dark colours, black on light ones (for text on this colour).
     */
    fun inverseColor(): AppColor = if (brightness() < 128) white() else black()

    /**
     * Builds a flat copy first, so gradient stops are dropped and this colour is untouched. Alpha
     * 255 becomes 127.
     */
    fun halfAlpha(): AppColor = AppColor(color).setAlpha(Color.alpha(color) / 2)

    /**
     * Maps a fraction 0..1 to 0..255 by truncating, so 0.5 gives 127.
     */
    fun setAlpha(alpha: Double): AppColor = setAlpha((alpha * 255).toInt())

    fun setAlpha(alpha: Int): AppColor {
        // Keeps RGB and replaces the top byte. Out-of-range values clamp, so 300 gives 255 and -5
        // gives 0.
        color = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
        return this
    }

    /**
     * Scales each channel by (1 + factor): -0.2f gives a colour 20% darker.
     */
    fun makeDarker(factor: Float): AppColor {
        // Positive factors brighten instead, clamped at 255. For example, factor -0.2 turns a
        // channel of 200 into 160. Alpha is kept and the result is a flat colour.
        val scale = { c: Int -> (c * (1 + factor)).toInt().coerceIn(0, 255) }
        return AppColor(Color.argb(Color.alpha(color), scale(Color.red(color)), scale(Color.green(color)), scale(Color.blue(color))))
    }

    /**
     * Moves each channel the given percentage of the way to white.
     */
    fun lighten(percentage: Int): AppColor {
        // Uses integer maths: 50 percent turns 100 into 100 + 155*50/100 = 177.
        val mix = { c: Int -> c + (255 - c) * percentage / 100 }
        return AppColor(Color.argb(Color.alpha(color), mix(Color.red(color)), mix(Color.green(color)), mix(Color.blue(color))))
    }

    /**
     * The W3C brightness test: the two colours differ by at least 125 in perceived brightness.
     */
    fun isContrasting(other: AppColor): Boolean = Math.abs(brightness() - other.brightness()) >= 125

    /**
     * Weighted 0..255 luma: white gives 255, black 0 and pure red 76.
     */
    private fun brightness(): Int = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000

    override fun equals(other: Any?): Boolean = other is AppColor && other.color == color && other.type == type &&
            other.gradient_colors == gradient_colors && other.gradient_percentages == gradient_percentages

    /**
     * Uses only fields that equals also compares, so equal colours always hash alike.
     */
    override fun hashCode(): Int = color * 31 + type.hashCode()

    /**
     * The negative Int is formatted as unsigned hex, so opaque red prints #ffff0000.
     */
    override fun toString(): String = if (type == "normal") String.format("#%08x", color) else "$type $gradient_colors"

    companion object {
        fun white() = AppColor(Color.WHITE)
        fun black() = AppColor(Color.BLACK)
        fun transparent() = AppColor(Color.TRANSPARENT)
        fun grey() = AppColor(Color.GRAY)
        fun lightgrey() = AppColor(Color.LTGRAY)
        fun red() = AppColor(Color.RED)
        fun defaultGradient() = AppColor(JSONObject("{\"colors\":[{\"color\":\"#fd8c00\",\"percentage\":0.1},{\"color\":\"#f83700\",\"percentage\":0.8}],\"type\":\"horizontal-gradient\"}"))

        /**
         * These are single shared instances, so setAlpha on one of them changes it for every user.
         * The factory functions above instead build a new colour per call.
         */
        val classi_blue = AppColor("#1f7ae0")
        val classi_red = AppColor("#e23b3b")
        val classi_green = AppColor("#2fb36b")

        fun baseColor(node: Node) = node.colorWithName(Node.Colors.BaseColor)
        fun contrastColor(node: Node) = node.colorWithName(Node.Colors.ContrastColor)
        fun highlightColor(node: Node) = node.colorWithName(Node.Colors.HighlightColor)
        fun textColor(node: Node) = node.colorWithName(Node.Colors.TextColor)
        fun invertedTextColor(node: Node) = node.colorWithName(Node.Colors.InvertedTextColor)
        fun backgroundColor(node: Node) = node.colorWithName(Node.Colors.BackgroundColor)
        fun separatorColor(node: Node) = node.colorWithName(Node.Colors.SeparatorColor)
        fun headerBackgroundColor(node: Node) = node.colorWithName(Node.Colors.HeaderBackgroundColor)
        fun placeholderColor(node: Node) = node.colorWithName(Node.Colors.PlaceholderColor)
        fun selectedIconColor(node: Node) = node.colorWithName(Node.Colors.SelectedIconColor)
        fun deselectedIconColor(node: Node) = node.colorWithName(Node.Colors.DeselectedIconColor)
        fun selectedTabBackgroundColor(node: Node) = node.colorWithName(Node.Colors.SelectedTabBackgroundColor)
        // The style key tab_low_light fills this slot (the deselected tab's colour).
        fun deselectedTabBackgroundColor(node: Node) = node.colorWithName(Node.Colors.DeselectedTabForegroundColor)
    }
}
