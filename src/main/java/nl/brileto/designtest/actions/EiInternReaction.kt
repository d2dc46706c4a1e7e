/*
 * Builds a full-screen dialog where the user edits a message, may pick a "send as" option and may
 * attach an uploaded image, then writes those values into the save button's link parameters and
 * opens that link. openPopup inflates the layout, fills the spinner, wires the ImageUploadPubSub
 * callbacks and menu buttons, then shows the dialog and registers it with DialogManager.
 * setImageUploadIcons styles the three image views once per dialog. setIconVisibility runs at the
 * start and again after every upload or removal, swapping the add and remove icons. The local
 * submitImage is shared by the upload callback, the icon click listener and the check button, so
 * it always holds the image value that will be submitted.
 */
package nl.brileto.designtest.actions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.widget.Space
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.DialogManager
import nl.brileto.designtest.utilities.ImageUploadPubSub

object EiInternReaction {

    /**
     * Reads the activity, option widget, link and closest node from dep; every call inflates a
     * fresh view and dialog, so no state survives between popups.
     */
    fun openPopup(dep: ActionHandler.DepInjection) {
        AlmaLog.d("Opening the popup")
        val activity = dep.activity
        val optionWidget = dep.option_widget
        val link = dep.link
        val closestNode = dep.closestNode
        // The base color derived from the closest node outlines the add and remove icons and tints
        // their glyphs.
        val color = AppColor.baseColor(closestNode)

        val view = activity.inflate(R.layout.ei_input_reaction_widget_popup)
        view.setBackgroundColor(Color.WHITE)

        // Starts from the link's current image and is reassigned by the upload callback and the
        // icon listener; the check button sends whatever it holds at that moment.
        var submitImage = link.imageCurrentValue
        val dialog = Dialog(activity, android.R.style.Theme_Light_NoTitleBar)

        //
        // Send As
        //

        val sendAsOptionLabels = link.sendAsOptions.map { it.title }
        // With zero or one option the label and spinner are hidden, and the check button then
        // falls back to sendAsCurrentValue.
        if (sendAsOptionLabels.size > 1) {
            view.findViewById<TextView>(R.id.popup_send_as_label).visibility = View.VISIBLE
            view.findViewById<Spinner>(R.id.popup_send_as_spinner).visibility = View.VISIBLE

            // Set the label and the options
            view.findViewById<TextView>(R.id.popup_send_as_label).text = link.sendAsLabel
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, sendAsOptionLabels)
            view.findViewById<Spinner>(R.id.popup_send_as_spinner).adapter = adapter

            // Set the current value
            val initialOption = link.sendAsOptions.find { it.value == link.sendAsCurrentValue }
            if (initialOption != null) {
                view.findViewById<Spinner>(R.id.popup_send_as_spinner).setSelection(link.sendAsOptions.indexOf(initialOption))
            }
        } else {
            view.findViewById<TextView>(R.id.popup_send_as_label).visibility = View.GONE
            view.findViewById<Spinner>(R.id.popup_send_as_spinner).visibility = View.GONE
        }

        //
        // Image
        //

        setImageUploadIcons(view, color)

        // A null current image is passed as blank, so the popup opens with the add icon and
        // placeholder.
        setIconVisibility(link.imageCurrentValue ?: "", view, color, activity, link)

        // Handle clicked action
        val sub = ImageUploadPubSub(ImageUploadPubSub.UploadSettings(RestClient.baseUrl + link.imageUploadLink?.url, "square"))
        val uploadingTextHolder = view.findViewById<TextView>(R.id.uploading_text)

        // The empty listener makes the uploading text clickable, so taps on it are consumed rather
        // than handled by the view behind it.
        uploadingTextHolder.setOnClickListener {
            // Do nothing here
        }

        // Every outcome hides the uploading text that was shown when the picker was requested.
        sub.setOnImageUploadListener(object : ImageUploadPubSub.Response {
            override fun success(result: ImageUploadPubSub.Success) {
                uploadingTextHolder.visibility = View.GONE
                // What is displayed and what is submitted are chosen separately: the display
                // prefers a non-blank uploadResponse, then imageResource, and an empty string
                // brings back the add icon.
                val responseTextOrImageIdLocal = when {
                    (result.uploadResponse != null && !result.uploadResponse!!.isBlank()) -> result.uploadResponse
                    (result.imageResource != null) -> result.imageResource.toString()
                    else -> ""
                }
                // The submitted value prefers imageId unless it is 0. For example, imageId 42
                // submits "42", while imageId 0 falls through to imageResource. With neither, an
                // error is logged and submitImage becomes blank, so the next icon tap opens the
                // picker again.
                setIconVisibility(responseTextOrImageIdLocal!!, view, color, activity, link)
                // There is either an image_id or a url
                submitImage = when {
                    (result.imageId != null && result.imageId != 0) -> result.imageId.toString()
                    (result.imageResource != null) -> result.imageResource.toString()
                    else -> {
                        // No image
                        AlmaLog.e(Exception("Image upload for is wrong because there is no image_id or url"))
                        ""
                    }
                }
                AlmaLog.d("New image $responseTextOrImageIdLocal  submit: $submitImage")


            }

            // submitImage is left unchanged on failure, so any earlier image is still submitted.
            override fun error(exception: Exception) {
                AlmaLog.e(exception)
                uploadingTextHolder.visibility = View.GONE
                Toast.makeText(activity, exception.message, Toast.LENGTH_LONG).show()
            }

            // After hiding the text, the interface's default cancel is still invoked.
            override fun cancel() {
                uploadingTextHolder.visibility = View.GONE
                AlmaLog.d("Cancelde")
                super.cancel()
            }
        })

        // imageAutoOpen is a nullable Boolean, so only an explicit true opens the picker right
        // away; null and false do not.
        if (link.imageAutoOpen == true) {
            sub.requestImagePicker(activity)
            uploadingTextHolder.visibility = View.VISIBLE
        }

        // Pick a new image when there is none, otherwise remove the current one
        val onClickListener: (View) -> Unit = {
            if (submitImage.isNullOrBlank()) {
                sub.requestImagePicker(activity)
                uploadingTextHolder.visibility = View.VISIBLE
            } else {
                submitImage = ""
                setIconVisibility("", view, color, activity, link)
            }
        }

        // All three image views share one toggle. A blank submitImage opens the picker; otherwise
        // the image is cleared locally and the icons reset, without any request to the server.
        view.findViewById<ImageHolder>(R.id.icon).setOnClickListener(onClickListener)
        view.findViewById<ImageHolder>(R.id.addIcon).setOnClickListener(onClickListener)
        view.findViewById<ImageHolder>(R.id.removeIcon).setOnClickListener(onClickListener)

        // The message box is prefilled with the link's current message, so an existing reaction
        // can be edited.
        view.findViewById<EditText>(R.id.popup_main_content).setText(link.messageCurrentValue)
        // post defers focusing and showing the keyboard until the view is attached to the window,
        // which happens after dialog.show below.
        view.findViewById<EditText>(R.id.popup_main_content).post {
            // Focus the message and show the keyboard
            val content = view.findViewById<EditText>(R.id.popup_main_content)
            content.requestFocus()
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(content, InputMethodManager.SHOW_IMPLICIT)
        }


        //
        // Menu
        //

        view.findViewById<MenuBar>(R.id.menu).update(MenuBar.MenuStructure(
                textColor = AppColor.invertedTextColor(closestNode),
                backgroundColor = AppColor.headerBackgroundColor(closestNode),
                activeBackgroundColor = AppColor.headerBackgroundColor(closestNode),
                title = link.title,
                leftIcons = listOf(
                        MenuBar.MenuButton("md_close") {
                            // Closing writes nothing to the save button's parameters.
                            dialog.dismiss()
                        }
                ),
                rightIcons = listOf(
                        MenuBar.MenuButton("md-check") {

                            // Without a save button nothing is submitted, but the dialog is still
                            // dismissed below.
                            val saveButton = link.save_button
                            if (saveButton != null) {

                                //
                                // Set content
                                //

                                val selectSendAsSpinner = view.findViewById<Spinner>(R.id.popup_send_as_spinner)
                                // ArrayAdapter uses the position as the item id, so selectedItemId
                                // indexes sendAsOptions directly. For example, choosing the second
                                // label gives id 1 and sends sendAsOptions[1].value.
                                val selectedOption = when {
                                    sendAsOptionLabels.size <= 1 -> link.sendAsCurrentValue ?: ""
                                    selectSendAsSpinner.selectedItemId != AdapterView.INVALID_ROW_ID -> link.sendAsOptions[selectSendAsSpinner.selectedItemId.toInt()].value
                                    else -> link.sendAsCurrentValue ?: ""
                                }

                                // The values are written into the save button link's parameter map
                                // in place, keyed by the submit names that the link provides.
                                saveButton.link.parameters[link.sendAsSubmitName] = selectedOption

                                saveButton.link.parameters[link.messageSubmitName] = view.findViewById<EditText>(R.id.popup_main_content).text.toString()

                                // If no image, there is no correct submit name
                                if (link.imageSubmitName.isNullOrBlank() == false) {
                                    saveButton.link.parameters[link.imageSubmitName] = submitImage
                                }

                                // A present option widget opens the link itself; otherwise the
                                // page fragment navigates to it and follows it.
                                if (optionWidget != null) {
                                    optionWidget.openLink(saveButton.link)
                                } else {
                                    // No widget available, the widget needs to handle this
                                    dep.page_fragment.widgetRequestsNavigationToLinkWithoutWidget(link = saveButton.link, followLink = true)
                                }
                            } else {
                                AlmaLog.d("There is no saveButton on the EI Intern Reaction widget")
                            }

                            // Dismissal happens on both branches, after the link has been handed
                            // off.
                            dialog.dismiss()
                        }
                )
        ))

        dialog.setContentView(view)
        dialog.show()
        // The dialog is registered only after it is shown.
        DialogManager.registerNewDialog(dialog)
    }

    /**
     * Gives add a transparent fill and remove a white fill, both with a 3-pixel base-color
     * outline, and gives the main icon a light blue fill without an outline; all three use a
     * 10-pixel corner radius.
     */
    private fun setImageUploadIcons(view: View, baseColor: AppColor) {
        view.findViewById<ImageHolder>(R.id.addIcon).setIcon("md-add", 20, baseColor)
        view.findViewById<ImageHolder>(R.id.addIcon).background = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.TRANSPARENT)
            setStroke(3, baseColor.toInt())
            cornerRadius = 10f
        }
        view.findViewById<ImageHolder>(R.id.removeIcon).setIcon("md-close", 20, baseColor)
        view.findViewById<ImageHolder>(R.id.removeIcon).background = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.WHITE)
            setStroke(3, baseColor.toInt())
            cornerRadius = 10f
        }
        view.findViewById<ImageHolder>(R.id.icon).background = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(AppColor("#E4F1FD").toInt())
            cornerRadius = 10f
        }
    }

    /**
     * Runs in two passes. The first chooses between the placeholder with the add icon and the
     * image with the remove icon. The second overrides the first when imageSubmitName is blank,
     * hiding every image view and spacer whatever visibleImage holds.
     */
    internal fun setIconVisibility(visibleImage: String, view: View, baseColor: AppColor, context: Activity, link: Link) {
        //
        // Set the the image or trigger button
        //
        if (visibleImage.isBlank()) {
            // We have no image
            view.findViewById<ImageHolder>(R.id.addIcon).visibility = View.VISIBLE
            view.findViewById<ImageHolder>(R.id.removeIcon).visibility = View.GONE
            // The placeholder glyph is padded 16dp inside the frame, while a real image below gets
            // zero padding and fills it.
            view.findViewById<ImageHolder>(R.id.icon).setIcon("md_image", 20, baseColor)
            context.convertDpToPixel(16f).let {
                view.findViewById<ImageHolder>(R.id.icon).setPadding(it, it, it, it)
            }
        } else {
            view.findViewById<ImageHolder>(R.id.addIcon).visibility = View.GONE
            view.findViewById<ImageHolder>(R.id.removeIcon).visibility = View.VISIBLE
            // visibleImage is either the upload response text or an image resource id as a string,
            // handed unchanged to setImage.
            view.findViewById<ImageHolder>(R.id.icon).setImage(visibleImage)
            context.convertDpToPixel(0f).let {
                view.findViewById<ImageHolder>(R.id.icon).setPadding(it, it, it, it)
            }
        }

        //
        // Top right
        //
        if (link.imageSubmitName.isNullOrBlank()) {
            // There is no image
            view.findViewById<ImageHolder>(R.id.icon).visibility = View.GONE
            view.findViewById<Space>(R.id.spacer).visibility = View.GONE
            view.findViewById<ImageHolder>(R.id.addIcon).visibility = View.GONE
            view.findViewById<Space>(R.id.removeSpacer).visibility = View.GONE
            view.findViewById<ImageHolder>(R.id.removeIcon).visibility = View.GONE
        } else {
            // There is a possibility for an image
            view.findViewById<ImageHolder>(R.id.icon).visibility = View.VISIBLE
            // The add and remove icons are left as the first pass set them, so only the main icon
            // and the spacers are restored here.
            view.findViewById<Space>(R.id.spacer).visibility = View.VISIBLE
            view.findViewById<Space>(R.id.removeSpacer).visibility = View.VISIBLE
        }
    }

}
