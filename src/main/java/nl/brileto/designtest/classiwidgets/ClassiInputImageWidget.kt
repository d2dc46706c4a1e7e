/*
 * Shows an image-upload field that toggles between an "add image" prompt and a preview of the
 * chosen image, in a rectangular or a masked round layout chosen by the configured shape. A tap
 * opens an upload link carrying the primary and secondary submit names and shapes. Upload results
 * arrive later through onMessage, which updates the shown image and the values this widget
 * submits. formData then reports those values under the configured submit names.
 */
package nl.brileto.designtest.classiwidgets

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiInputImageWidget
import nl.brileto.designtest.elements.BadgeIcon
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.elements.MaskableFrameLayout
import nl.brileto.designtest.extensions.layoutParamsSetSize
import nl.brileto.designtest.extensions.setAppTextColor
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.datastructures.WidgetMessage

import org.json.JSONObject

/**
 * The parsed config in data is read throughout; currentImage and the two submit values are the
 * only state that changes, and only in onMessage.
 */
class ClassiInputImageWidget(val obj:JSONObject, parent: Node?): Widget(obj, parent){

    val data = DataStructureClassiInputImageWidget(obj)
    /**
     * Starts from the already-uploaded image; a blank value selects the "no image" layouts in
     * update_state.
     */
    private var currentImage:String = data.uploadedImage
    /**
     * A stored value of 0 counts as "no value", so the form submits an empty string instead of
     * "0"; for example 57 becomes "57".
     */
    private var submitValue:String = when(data.value){
        0 -> ""
        else -> data.value.toString()
    }

    private var submitValueSecondary:String = when(data.secondaryValue){
        0 -> ""
        else -> data.secondaryValue.toString()
    }

    /**
     * Shows the round preview over a highlight background, with the placeholder also used when
     * loading fails.
     */
    fun round_got_image(view:View){
        view.findViewById<LinearLayout>(R.id.round_active).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.round_inactive).visibility = View.GONE
        view.findViewById<ImageHolder>(R.id.round_active_image).setBackgroundColor(AppColor.highlightColor(this).toInt())
        view.findViewById<ImageHolder>(R.id.round_active_image).placeholder = R.drawable.placeholder
        view.findViewById<ImageHolder>(R.id.round_active_image).error_fallback = R.drawable.placeholder
        view.findViewById<ImageHolder>(R.id.round_active_image).setImage(currentImage)

        view.findViewById<TextView>(R.id.round_active_text).text = data.editTitle
        // Uses the edit title's own text colour when its style gives one, otherwise the theme's
        // contrast colour.
        val textColor = data.editTitle_style(this)?.text_color ?: AppColor.contrastColor(this)
        view.findViewById<TextView>(R.id.round_active_text).setAppTextColor(textColor)
    }

    private fun round_no_image(view:View){
        view.findViewById<LinearLayout>(R.id.round_active).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.round_inactive).visibility = View.VISIBLE
        val textColor = AppColor.invertedTextColor(this)

        view.findViewById<ImageHolder>(R.id.round_inactive_icon).setIcon(data.newIcon, 40, textColor)
        view.findViewById<TextView>(R.id.round_inactive_text).text = data.newTitle
        view.findViewById<TextView>(R.id.round_inactive_text).setAppTextColor(textColor)

        view.findViewById<FrameLayout>(R.id.round_inactive_background).setBackgroundColor(AppColor.highlightColor(this).toInt())
    }

    private fun square_got_image(view:View){
        view.findViewById<FrameLayout>(R.id.square_active).visibility = View.VISIBLE
        view.findViewById<FrameLayout>(R.id.square_inactive).visibility = View.GONE

        view.findViewById<ImageHolder>(R.id.square_active_image).setImage(currentImage)
        view.findViewById<ImageHolder>(R.id.square_active_image).placeholder = R.drawable.placeholder
        view.findViewById<ImageHolder>(R.id.square_active_image).error_fallback = R.drawable.placeholder

        // The badge over the square preview carries the edit title on a half-transparent black
        // background.
        view.findViewById<BadgeIcon>(R.id.square_active_badge).settings = BadgeIcon.Settings(
            data.editTitle,
            AppColor.black().setAlpha(0.5),
            2,
            AppColor.white(),
            AppColor.white(),
            80f,
            10f
        )
    }

    private fun square_no_image(view:View){
        view.findViewById<FrameLayout>(R.id.square_active).visibility = View.GONE
        view.findViewById<FrameLayout>(R.id.square_inactive).visibility = View.VISIBLE
        val textColor = AppColor.invertedTextColor(this)

        view.findViewById<ImageHolder>(R.id.square_inactive_icon).setIcon(data.newIcon, 40, textColor)
        view.findViewById<TextView>(R.id.square_inactive_text).text = data.newTitle
        view.findViewById<TextView>(R.id.square_inactive_text).setAppTextColor(textColor)

        view.findViewById<FrameLayout>(R.id.square_inactive).setBackgroundColor(AppColor.highlightColor(this).toInt())
    }

    /**
     * Only "rectangle" and "heading" use the square views; any other shape name goes to the round
     * views, which are masked to that shape first.
     */
    private fun update_state(view: View){
        if(data.shape=="rectangle" || data.shape=="heading"){
            if(currentImage.isBlank())
                square_no_image(view)
            else
                square_got_image(view)
        } else {
            // Both masks take the shape, so the active and inactive round views match whichever
            // one is shown.
            view.findViewById<MaskableFrameLayout>(R.id.imageMask).setMaskShapeBasedOnName(data.shape)
            view.findViewById<MaskableFrameLayout>(R.id.imageMaskInactive).setMaskShapeBasedOnName(data.shape)

            if(currentImage.isBlank())
                round_no_image(view)
            else
                round_got_image(view)
        }
    }

    override fun configureView(view: View) {

        // Hides all four variants first, because the helpers below each touch only the two views
        // of their own shape family.
        view.findViewById<FrameLayout>(R.id.square_active).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.round_active).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.round_inactive).visibility = View.GONE
        view.findViewById<FrameLayout>(R.id.square_inactive).visibility = View.GONE

        update_state(view)

        // The upload settings travel with the link so the upload result can be sent back tagged
        // with the matching submit name.
        view.setOnClickListener {
            val url = RestClient.baseUrl + data.link.url
            val outputLink = Link.applyString(url, Link.Types.InternUploadLink)
            outputLink.image_upload =  PageFragment.ImageUploadSettings(outputLink.full_url,
                data.submit_name, data.secondarySubmitName, data.shape, data.secondaryShape)
            AlmaLog.d("Upload url $outputLink")
            openLink(outputLink)
        }
        // Posted so it runs after layout, when measuredWidth is known; a 1000 px wide widget gets
        // height 500 for "rectangle" and about 588 (1000/1.7) for "heading".
        view.post {
            if(data.shape=="heading" || data.shape=="rectangle"){
                val size = view.measuredWidth/if(data.shape=="rectangle") 2.0 else 1.7
                view.layoutParamsSetSize(null, size.toInt())
                view.findViewById<ImageHolder>(R.id.square_active_image).layoutParamsSetSize(null, size.toInt())
                view.findViewById<FrameLayout>(R.id.square_inactive).layoutParamsSetSize(null, size.toInt())
                view.findViewById<FrameLayout>(R.id.square_active).layoutParamsSetSize(null, size.toInt())
            }
        }
    }
    override fun onMessage(message: WidgetMessage) {
        // Reads the view once; it may be null, so the redraw below is skipped while the widget has
        // no view.
        val view = view
        if(message.type == WidgetMessage.Type.ONUPLOAD){
            val url = message.parameters["url"] as? String
            val image_id = message.parameters["image_id"] as? Int
            val fallback = message.parameters["fallback"] as? String
            val submit_name = message.parameters["submit_name"] as? String
            AlmaLog.d("Uploaded url for $submit_name: $url image_id:$image_id")

            // The submit name decides whether the upload fills the primary or the secondary value;
            // uploads for other names change neither.
            if(submit_name == data.submit_name) {
                // Only the primary upload updates the preview, using the fallback string as the
                // image source.
                if(fallback != null){
                    currentImage = fallback
                    view?.let {
                        AlmaLog.d("IMAGE SET $currentImage")
                        update_state(it)
                    }
                }

                // A nonzero image_id wins over url; if neither is usable, the previous value is
                // kept and an error is logged.
                if(image_id!=null && image_id!=0) //First preference
                    submitValue = image_id.toString()
                else if(url != null && !url.isBlank())
                    submitValue = url
                else
                    AlmaLog.e(Exception("Image upload for $submit_name is wrong because there is no image_id or url"))

            } else if(submit_name == data.secondarySubmitName){
                if(image_id!=null && image_id!=0) //First preference
                    submitValueSecondary = image_id.toString()
                else if(url != null && !url.isBlank())
                    submitValueSecondary = url
                else
                    AlmaLog.e(Exception("Image upload2 for $submit_name is wrong because there is no image_id or url"))
            }

            // Runs for every ONUPLOAD message, including ones whose submit name matches neither
            // field.
            clearWidgetsWithName(data.onfocusClearGroup)
        } else if(message.type == WidgetMessage.Type.UPLOAD_ERROR){
            // The error text may be null if the parameter is missing or not a String.
            val text = message.parameters["error"] as? String
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }
    override fun viewResourceIdentifier(): Int {
        return R.layout.classi_input_image_widget
    }
    override val submitName: String
        get() = data.submit_name
    /**
     * The primary value is always included, even when empty; the secondary value is added only
     * when a secondary submit name is configured.
     */
    override fun formData(): FormData {
        return FormData().apply {
            put(data.submit_name, submitValue)
            if(!data.secondarySubmitName.isBlank())
                put(data.secondarySubmitName, submitValueSecondary)
        }
    }

}
