/*
 * Reads a wall post from JSON into read-only values: links for its tappable parts, the contact and
 * content texts and images, the like and reaction counts with their texts, and the text styles. A
 * missing key gives the default written beside its read, so a post without counts reads zero likes
 * and reactions.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.classiwidgets.partials.optWidgetStyle
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * A wall post: contact (author) row, text, image, and the like / reaction counts. The like and
 * reaction texts are format strings taking the count (%d).
 */
class DataStructureEiWallWidget(val obj: JSONObject) {
    val contentLink = obj.optLink("content_link")
    val contactLink = obj.optLink("contact_link")
    /** An intern-callback link; it is posted likeSubmitName = true|false. */
    val likeLink = obj.optLink("like_link")
    val likePageLink = obj.optLink("like_page_link")
    val photoLink = obj.optLink("photo_link")

    val contactImage = obj.getStringWithDefault("contact_image", "")
    val contactImageShape = obj.getStringWithDefault("contact_image_shape", "circle")
    val contactTitle = obj.getStringWithDefault("contact_title", "")
    val contactSubtitle = obj.getStringWithDefault("contact_subtitle", "")
    val contentText = obj.getStringWithDefault("content_text", "")
    val bottomRightText = obj.getStringWithDefault("bottom_right_text", "")
    val contentImage = obj.getStringWithDefault("content_image", "")

    val likeSubmitName = obj.getStringWithDefault("like_submit_name", "like")
    val likeTextSingular = obj.getStringWithDefault("like_text_singular", "%d like")
    val likeTextPlural = obj.getStringWithDefault("like_text_plural", "%d likes")
    val reactionTextSingular = obj.getStringWithDefault("reaction_text_singular", "%d reaction")
    val reactionTextPlural = obj.getStringWithDefault("reaction_text_plural", "%d reactions")
    val noInteractionText = obj.getStringWithDefault("no_interaction_text", "")

    /**
     * Each style passes its own default text colour, used when its JSON style has no text_color:
     * the contact title and the content text take the node's text colour, and the subtitle and
     * corner text take its placeholder colour.
     */
    val contactTitle_style = obj.optWidgetStyle("contact_title_style") { AppColor.textColor(it) }
    val contactSubtitle_style = obj.optWidgetStyle("contact_subtitle_style") { AppColor.placeholderColor(it) }
    val contentText_style = obj.optWidgetStyle("content_text_style") { AppColor.textColor(it) }
    val bottomRightText_style = obj.optWidgetStyle("bottom_right_text_style") { AppColor.placeholderColor(it) }

    /**
     * like_value is false when absent; likeAmount and reactionAmount default to 0.
     */
    val likeValue = obj.optBoolean("like_value", false)
    val likeAmount = obj.optInt("like_amount", 0)
    val reactionAmount = obj.optInt("reaction_amount", 0)
}
