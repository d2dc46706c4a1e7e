/*
 * Renders one wall post from a JSON object: author image, name and subtitle, linked body text, an
 * optional photo, a likes and reactions summary line, and like and reaction icons. The parsed
 * fields come from DataStructureEiWallWidget, built once per widget, while the like state lives in
 * mutable fields that configureView reads on every draw. A tap on the like button flips that
 * state, asks for a redraw and then posts the new value through RestClient. The server reply can
 * correct the state, and a failed request or a link that is not an intern callback restores the
 * saved values. Taps on other parts open the content, contact, photo or like-page links.
 */
package nl.brileto.designtest.eiwidgets

import android.view.View
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiWallWidget
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.elements.MaskableFrameLayout
import nl.brileto.designtest.extensions.createLinkableText
import nl.brileto.designtest.extensions.setWidgetStyle
import nl.brileto.designtest.extensions.toTrueOrFalseString
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

class EiWallWidget(
    val obj: JSONObject,
    parent: Node?
) : Widget(
    obj,
    parent
) {
    override fun viewResourceIdentifier(): Int {
        return R.layout.ei_wall_widget
    }

    /**
     * Parsed once at construction. The like and reaction fields below are initialised from it, so
     * it must stay declared above them, since Kotlin runs property initialisers in order.
     */
    val data = DataStructureEiWallWidget(obj)

    /**
     * The old values hold the state from just before the latest tap, so a failed request can put
     * it back. The like fields sit on the widget rather than the view, so they keep their values
     * across redraws.
     */
    var oldLikeChecked = data.likeValue
    var oldLikeCount = data.likeAmount
    var likeChecked = data.likeValue
    var likeCount = data.likeAmount
    /**
     * Nothing in this class changes the reaction count, so it stays as parsed.
     */
    val reactionCount = data.reactionAmount

    /**
     * Called again for every redraw, so each run rebuilds all texts and icons from the current
     * fields and sets the click listeners anew.
     */
    override fun configureView(view: View) {
        preloadLink(data.contentLink)

        preloadLink(data.contactLink)

        customSeparator = Widget.SeparatorSettings.full()

        view.findViewById<ImageHolder>(R.id.author_image).setImage(data.contactImage)

        view.findViewById<MaskableFrameLayout>(R.id.author_image_mask).setMaskShapeBasedOnName(
            data.contactImageShape
        )

        view.findViewById<TextView>(R.id.author_name).text = data.contactTitle

        view.findViewById<TextView>(R.id.author_name).setWidgetStyle(data.contactTitle_style.invoke(this))

        view.findViewById<TextView>(R.id.author_subtitle).text = data.contactSubtitle

        view.findViewById<TextView>(R.id.author_subtitle).setWidgetStyle(data.contactSubtitle_style.invoke(this))

        // The author image, name and subtitle get a tap handler only when a contact link is
        // defined.
        if (data.contactLink.isDefined()) {
            view.findViewById<MaskableFrameLayout>(R.id.author_image_mask).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openLink(data.contactLink)
                }
            })
            view.findViewById<TextView>(R.id.author_name).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openLink(data.contactLink)
                }
            })
            view.findViewById<TextView>(R.id.author_subtitle).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openLink(data.contactLink)
                }
            })
        }

        view.findViewById<TextView>(R.id.main_content).createLinkableText(
            data.contentText,
            true,
            AppColor.baseColor(this)
        )

        view.findViewById<TextView>(R.id.main_content).setWidgetStyle(data.contentText_style.invoke(this))

        view.findViewById<TextView>(R.id.read_more).text = data.bottomRightText

        view.findViewById<TextView>(R.id.read_more).setWidgetStyle(data.bottomRightText_style.invoke(this))

        // Zero likes gives no text, exactly one uses the singular format and any other count uses
        // the plural one. For example, a count of 3 is formatted with likeTextPlural and 3.
        var text_likes = ""
        if (likeCount == 0) {
            // Nothing
        } else if (likeCount == 1) {
            text_likes = String.format(
                data.likeTextSingular,
                likeCount
            )
        } else {
            text_likes = String.format(
                data.likeTextPlural,
                likeCount
            )
        }

        var text_reactions = ""
        if (reactionCount == 0) {
            // Nothing
        } else if (reactionCount == 1) {
            text_reactions = String.format(
                data.reactionTextSingular,
                reactionCount
            )
        } else {
            text_reactions = String.format(
                data.reactionTextPlural,
                reactionCount
            )
        }

        // When both parts have text they are joined with a middle dot, as "A · B". When only one
        // has text, that part is used alone. When neither has text, noInteractionText is shown.
        val reaction_text = if (text_likes.isNotEmpty() && text_reactions.isNotEmpty()) {
            "$text_likes \u00b7 $text_reactions"
        } else if (text_likes.isEmpty()) {
            if (text_reactions.isNotEmpty()) {
                text_reactions
            } else {
                data.noInteractionText
            }
        } else {
            text_likes
        }

        // A blank result clears the row and sets it to GONE, so it takes no space in the layout.
        if (!reaction_text.isBlank()) {
            view.findViewById<TextView>(R.id.reaction_text).setText(reaction_text)
            view.findViewById<TextView>(R.id.reaction_text).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.reaction_text).setText("")
            view.findViewById<TextView>(R.id.reaction_text).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.reaction_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the like-page link when one is defined, and otherwise falls back to the
                // content link.
                openLink(if (data.likePageLink.isDefined()) { data.likePageLink } else { data.contentLink })
            }
        })

        // The photo is shown only when its source is not blank. The listener below is attached in
        // both cases, but a GONE view gets no taps.
        if (!data.contentImage.isBlank()) {
            view.findViewById<ImageHolder>(R.id.main_image).setImage(data.contentImage)
            view.findViewById<ImageHolder>(R.id.main_image).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageHolder>(R.id.main_image).visibility = View.GONE
        }
        view.findViewById<ImageHolder>(R.id.main_image).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openLink(if (data.photoLink.isDefined()) { data.photoLink } else { data.contentLink })
            }
        })

        // A liked post shows a filled heart in the contrast colour, and an unliked one shows an
        // outline in the text colour, both at size 20.
        val like_icon_image = if (likeChecked) "md_favorite" else "md_favorite_border"
        val like_icon_color = if (likeChecked) { AppColor.contrastColor(this) } else { AppColor.textColor(
            this
        ) }

        view.findViewById<ImageHolder>(R.id.like_button).setIcon(
            like_icon_image,
            20,
            like_icon_color
        )
        view.findViewById<ImageHolder>(R.id.like_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Toggle the like right away and restore the old state if the request fails
                oldLikeCount = likeCount
                oldLikeChecked = likeChecked
                // Example: a liked post with 5 likes saves true and 5 as the old values, then
                // becomes unliked with 4.
                if (likeChecked) {
                    likeCount -= 1
                    likeChecked = false
                } else {
                    likeCount += 1
                    likeChecked = true
                }
                // Redrawing before the request lets the toggled state show at once, because
                // configureView reads the fields that were just changed.
                request_redraw.invoke()
                if (data.likeLink.equalsType(Link.Types.InternCallback)) {
                    val form_data = formData()
                    // Sends the state after the toggle, which is the state being asked for, under
                    // the configured field name.
                    form_data.put(data.likeSubmitName, likeChecked.toTrueOrFalseString())
                    RestClient.getReliableConnection().post(
                        data.likeLink,
                        form_data,
                        object : RestClient.ResponseCallback {
                            override fun success(response: JSONObject) {
                                val result = response.optJSONObject("result")

                                if (result != null) {
                                    // The server's like state wins; the count follows it by one
                                    // and the row is redrawn. Without the key the state stays.
                                    val checked = result.optBoolean(data.likeSubmitName, likeChecked)
                                    // Example: true was sent with the count at 6 and the server
                                    // answers false, so the count drops to 5 and the state becomes
                                    // false.
                                    if (checked != likeChecked) {
                                        likeCount += if (checked) 1 else -1
                                        likeChecked = checked
                                        request_redraw.invoke()
                                    }
                                }

                                AlmaLog.d(response.toString())

                                // When delegate is null, any optional action in the response is
                                // skipped.
                                delegate?.handleOptionalActionFromJson(response)
                            }

                            override fun fail(error: Exception) {
                                AlmaLog.e(Exception("Response is broken from server link ${data.likeLink}"))
                                // Restores the values saved when the like button was last tapped,
                                // then redraws.
                                likeCount = oldLikeCount
                                likeChecked = oldLikeChecked
                                request_redraw.invoke()
                            }
                        })
                } else {
                    // No request is sent for other link types. The toggle is undone at once and
                    // the view is redrawn with the saved state.
                    AlmaLog.e(Exception("The wall widget got a not intern-callback link"))
                    likeCount = oldLikeCount
                    likeChecked = oldLikeChecked
                    request_redraw.invoke()
                }
            }
        })

        view.findViewById<ImageHolder>(R.id.reaction_button).setIcon(
            "md-forum",
            20,
            AppColor.textColor(this)
        )

        // A tap anywhere on the row opens the content link. Child views with their own listeners
        // handle their taps themselves.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openLink(data.contentLink)
            }
        })

        view.findViewById<View>(R.id.image_separator).setBackgroundColor(AppColor.separatorColor(this).toInt())
    }
}
