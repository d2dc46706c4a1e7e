/*
 * Shows a read-only reply field that sends the user to a host link instead of taking text.
 * configureView preloads data.link, styles the view and wires two taps: the whole view opens
 * data.link with image set to "close", and the camera icon, visible only when data.photoLink is
 * defined, opens data.photoLink with image set to "open".
 */
package nl.brileto.designtest.eiwidgets

import android.view.View
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiReactionWidget
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setRoundedBackground
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

class EiReactionWidget(val obj: JSONObject, parent: Node?): Widget(obj, parent) {
    val data = DataStructureEiReactionWidget(obj)

    /**
     * Called with the view inflated from viewResourceIdentifier; the link is preloaded before any
     * click handler can open it.
     */
    override fun configureView(view: View) {
        // Preload whatever is necessary
        preloadLink(data.link)

        // Main layout
        view.setBackgroundColor(AppColor.backgroundColor(this).makeDarker(-0.05f).toInt())

        // Photo button
        val photoIcon = view.findViewById<ImageHolder>(R.id.add_image)
        photoIcon.setIcon("md-photo-camera", 20, AppColor.textColor(this))

        // Placeholder
        val inputfield = view.findViewById<TextView>(R.id.input_field)
        inputfield.hint = data.title
        // Disabled, the field cannot take focus or typed text, so a tap on it goes to the view's
        // own click listener below.
        inputfield.isEnabled = false // Do NOT allow ACTUAL input

        // Color of text
        inputfield.setHintTextColor(AppColor.textColor(this).toInt())

        // Background color
        inputfield.setRoundedBackground(AppColor.white(), AppColor.black(), 0, 10f)

        // When pressing whole field for input, we inform host
        // We open up a 'close' link always
        view.setOnClickListener {
            // The image parameter is written into data.link's own parameters on each tap, just
            // before the link is opened.
            data.link.parameters.put("image", "close")
            AlmaLog.d(" ${data.link} test")
            openLink(data.link)
        }

        // Only display photo button when having photolink
        if (data.photoLink.isDefined()) {
            // The icon's visibility depends only on whether data.photoLink is defined.
            view.findViewById<ImageHolder>(R.id.add_image).visibility = View.VISIBLE
            view.findViewById<ImageHolder>(R.id.add_image).setOnClickListener {

                data.photoLink.parameters.put("image", "open")
                AlmaLog.d(" ${data.photoLink} test")
                openLink(data.photoLink)
            }
        } else {
            view.findViewById<ImageHolder>(R.id.add_image).visibility = View.GONE
            view.findViewById<ImageHolder>(R.id.add_image).setOnClickListener {

                data.photoLink.parameters.put("image", "open")
                AlmaLog.d(" ${data.photoLink} test")
                openLink(data.photoLink)
            }
        }
    }

    override fun viewResourceIdentifier(): Int {
        return R.layout.ei_input_reaction_widget
    }
}
