/*
 * Reads an image-field description from JSON into read-only properties, each taken once when the
 * object is built and falling back to its default when the key is absent. The two id and
 * submit-name pairs describe a main and a secondary image, and the style is a function of the
 * node, built by optWidgetStyle.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import org.json.JSONObject

/**
 * Image field. value/secondary_value are the stored image ids (0 = none); uploaded_image is the
 * URL shown. shape "rectangle" or "heading" shows a square preview, any other name a masked one.
 */
class DataStructureClassiInputImageWidget(val obj: JSONObject) {
    val uploadedImage = obj.getStringWithDefault("uploaded_image", "")
    val value = obj.optInt("value", 0)
    val secondaryValue = obj.optInt("secondary_value", 0)
    val editTitle = obj.getStringWithDefault("edit_title", "")
    /**
     * No default text colour is passed, so a style without text_color leaves the colour null.
     */
    val editTitle_style = obj.optWidgetStyle("edit_title_style")
    val newIcon = obj.getStringWithDefault("new_icon", "md-add-a-photo")
    val newTitle = obj.getStringWithDefault("new_title", "")
    val shape = obj.getStringWithDefault("shape", "rectangle")
    val secondaryShape = obj.getStringWithDefault("secondary_shape", "")
    /** The upload link; its url is put after the server's base url. */
    val link = obj.optLink("link")
    val submit_name = obj.getStringWithDefault("submit_name", "")
    val secondarySubmitName = obj.getStringWithDefault("secondary_submit_name", "")
    /** Submit name or group of the widgets emptied after an upload ("" = none). */
    val onfocusClearGroup = obj.getStringWithDefault("onfocus_clear_group", "")
}
