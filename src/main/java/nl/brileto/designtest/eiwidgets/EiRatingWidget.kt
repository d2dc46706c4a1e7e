package nl.brileto.designtest.eiwidgets

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import nl.brileto.designtest.R
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiRatingWidget
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.extensions.setStarColor
import nl.brileto.designtest.extensions.setStarIndicatorColor
import nl.brileto.designtest.extensions.setWidgetStyle
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.DialogManager
import nl.brileto.designtest.utilities.datastructures.WidgetMessage
import org.json.JSONObject

class EiRatingWidget(val obj: JSONObject, parent: Node?): Widget(obj, parent) {
    val data = DataStructureEiRatingWidget(obj)

    /**
     * A missing "value" key and a JSON null both leave this null, which means the user has not
     * rated yet.
     */
    private var myCurrentRating: Double? = if (!data.obj.isNull("value")) data.obj.getDouble("value") else null // myCurrentRating = current rating expressed by user
    private var myCurrentCount: Int = data.ratingCount // myCurrentCount = number of votes, including users vote (!)
    private var myRatingScore: Double = data.ratingScore // myRatingScore = total rating score (incl user vote)

    override var contentHash: Int = super.contentHash + "${data.ratingCount}${data.ratingScore}$myCurrentRating".hashCode()

    override fun configureView(view: View) {
        // Set separator
        customSeparator = SeparatorSettings.full()

        // Set title
        val title = view.findViewById<TextView>(R.id.title)
        title.text = data.title

        // Set title style
        title.setWidgetStyle(data.title_style(this))

        // Set ratings description
        val ratingsdescription = view.findViewById<TextView>(R.id.ratings)
        // A count of exactly 1 picks the singular format. Zero and every other count use the
        // plural one, and the count is passed as the format argument.
        val ratingsdescriptionText = if (myCurrentCount == 1) String.format(data.ratingCountTextSingular, myCurrentCount) else String.format(data.ratingCountTextPlural, myCurrentCount)
        ratingsdescription.text = ratingsdescriptionText

        // Set proper rating values
        // Account for fact we have already rated but this isn't 'official yet'
        val ratingbar = view.findViewById<MaterialRatingBar>(R.id.ratingbar)
        ratingbar.numStars = 5
        // The bar shows the average score of all votes, not this user's own rating.
        ratingbar.rating = myRatingScore.toFloat()

        // Stars indicator color
        ratingbar.setStarIndicatorColor(AppColor.baseColor(this))

        // Show popup when pressed
        view.setOnClickListener {
            openRatingPopup(view)
        }
    }

    // Update ratingScore & currentValue based on change of value
    private fun updateValue(newValue: Double) {
        // No earlier rating from this user, so this vote adds one to the count. For example, count
        // 4 and score 3.0 with a new 5 give (4*3.0 + 5) / 5 = 3.4.
        if (myCurrentRating == null) {
            // We add a rating of this user, increase our count
            myCurrentCount += 1

            // Score based on original count is combined with new rating value newValue
            myRatingScore = (((myCurrentCount - 1) * myRatingScore) + newValue) / myCurrentCount
        } else {
            // Score based on _current_ count must be adjusted by removing the *old* contribution and adding the score of the new rating
            myRatingScore = ((myCurrentCount * myRatingScore) + (newValue - myCurrentRating!!)) / (myCurrentCount);
        }

        // Save new user value
        myCurrentRating = newValue
    }

    override fun onMessage(message: WidgetMessage) {
        if (message.type == WidgetMessage.Type.UPDATE_VALUE_FROM_CALLBACK) {
            val name = message.parameters["submit_name"] as? String
            // Only callbacks carrying this widget's submit name are handled. Other widgets'
            // messages are ignored.
            if (name != null && name == submitName) {
                // Check whether we received an error (?)
                val error = message.parameters["error"] as? String
                val result = message.parameters["result"] as? JSONObject

                // A blank error string counts as success.
                if (error == null || error.isBlank()) {
                    // This is null when no result object arrived or it holds no number under the
                    // submit name.
                    val value = result?.optDouble(submitName)?.takeUnless { it.isNaN() }

                    if (value != null) {
                        updateValue(value)

                        // This will ensure that the container redraws with fresh data
                        request_redraw()
                    } else {
                        AlmaLog.e(Exception("No real callback yet coupled $value $result"))
                    }
                } else {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override val submitName: String
        get() = data.submit_name

    override fun formData(): FormData {
        var formData = super.formData()
        // Before any rating, the value sent is the text "null".
        formData.put(submitName, myCurrentRating.toString())
        return formData
    }

    private fun openRatingPopup(view: View) {
        val alert = AlertDialog.Builder(view.context)
        val popup = view.context.inflate(R.layout.ei_rating_widget_popup) // Inflate
        alert.setView(popup)

        popup.findViewById<TextView>(R.id.popup_title).text = data.title

        val popupBar = popup.findViewById<MaterialRatingBar>(R.id.popup_ratingbar)
        popupBar.numStars = 5
        // The popup starts at the user's own rating, or at 0 if there is none.
        popupBar.rating = (myCurrentRating?.toFloat() ?: 0f)
        popupBar.setStarColor(AppColor.baseColor(this))

        alert.setNegativeButton(R.string.app_cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
        // The shown dialog is kept so the rating listener below can close it after a choice.
        val dialog = alert.show()

        // Submit change via onchange link (?)
        popupBar.setOnRatingBarChangeListener { _, rating, _ ->
            // Keep the value within 0 - 5 range
            updateValue(Math.min(Math.max(rating.toDouble(), 0.0), 5.0))

            // Redraw table
            request_redraw()

            // Apply onchange link
            openLink(data.onchange)

            // And close dialog
            dialog.dismiss()
        }

        DialogManager.registerNewDialog(dialog)
    }

    override fun viewResourceIdentifier(): Int {
        return R.layout.ei_rating_widget
    }
}
