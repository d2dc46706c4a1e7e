/*
 * Bundles optional text styling for a widget, with every field defaulting to null so that only the
 * chosen properties are applied.
 */
package nl.brileto.designtest.utilities

/**
 * How a widget's text is drawn; a null field leaves that property of the view as it is
 * (TextView.setWidgetStyle). font_appearance is a style id (R.style.ClassiFont_*), text_alignment
 * a Gravity value, sizes are in sp.
 */
class WidgetStyle(
        val background_color: AppColor? = null,
        val text_color: AppColor? = null,
        val font_appearance: Int? = null,
        val max_lines: Int? = null,
        val font_size: Int? = null,
        val text_alignment: Int? = null,
        val margin: Int? = null,
        val paddingLeft: Int? = null
) {
    /**
     * Fills only the text colour, font size, margin and left padding. Background, font appearance,
     * max lines and alignment stay null.
     */
    constructor(color: AppColor, textSize: Int, margin: Int, paddingLeft: Int) :
            this(text_color = color, font_size = textSize, margin = margin, paddingLeft = paddingLeft)
}
