/*
 * Reads a star-rating widget's settings: the average and the vote count, the singular and plural
 * count texts, and the name and link used to submit a picked score.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.classiwidgets.partials.optWidgetStyle
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * Star rating: rating_score is the average of rating_count votes (the user's own "value", read
 * by the widget, included). The count texts are format strings taking the count (%d).
 */
class DataStructureEiRatingWidget(val obj: JSONObject) {
    val title = obj.getStringWithDefault("title", "")
    /**
     * A title_style without text_color takes the node's text colour.
     */
    val title_style = obj.optWidgetStyle("title_style") { AppColor.textColor(it) }
    val ratingCount = obj.optInt("rating_count", 0)
    val ratingScore = obj.optDouble("rating_score", 0.0)
    val ratingCountTextSingular = obj.getStringWithDefault("rating_count_text_singular", "%d rating")
    val ratingCountTextPlural = obj.getStringWithDefault("rating_count_text_plural", "%d ratings")
    /**
     * A missing submit_name sends the score under "rating".
     */
    val submit_name = obj.getStringWithDefault("submit_name", "rating")
    /** Opened after the user picks a score (an intern-callback that submits it). */
    val onchange = obj.optLink("onchange")
}
