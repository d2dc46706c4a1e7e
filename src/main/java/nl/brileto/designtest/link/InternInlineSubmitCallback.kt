/*
 * Turns the JSON reply of an inline submit request into a popup, or shows the error in the
 * progress dialog when the request fails. On success the progress dialog is dismissed, and a
 * dialog built from the alert popup layout takes its color, icon, texts and buttons from response
 * fields. Closing that dialog runs the done handler and, unless the link button was used, the
 * response's optional actions through the page fragment. The ignoreActions flag is shared between
 * the link button's click handler and the dismiss listener. Both paths broadcast a
 * request-finalized message to the page fragment's widgets.
 */
package nl.brileto.designtest.link

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.getTruthy
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.extensions.optIcon
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.extensions.setColoredCircle
import nl.brileto.designtest.extensions.setRoundedBackground
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.datastructures.WidgetMessage

import org.json.JSONObject

/**
 * Callback that shows the result of an inline submit request.
 */
internal class InternInlineSubmitCallback(private val dialog: ProgressDialog,
                                          private val activity: Activity,
                                          private val dep: ActionHandler.DepInjection,
                                          private val pageFragment: PageFragment) : RestClient.ResponseCallback {

    override fun success(response: JSONObject) {
        dialog.dismiss()
        AlmaLog.d(response.toString(2))

        val alert = android.app.Dialog(activity)
        val defaultMessage = activity.getString(R.string.app_loading_intern_inline_submit)
        val message = response.getStringWithDefault("message", defaultMessage)
        val icon = response.optIcon("icon", "md-check")
        // Milliseconds before the popup closes itself; used only when there is no link button and
        // the status is null or true.
        val waitTime = response.optInt("wait_time", 3000).toLong()

        // Three-state status: null when the response has no "succes" key, otherwise the truthy
        // value of that key; null gives a popup with no buttons that closes itself.
        val success: Boolean? = response.run {
            when(has("succes")) {
                true -> getTruthy("succes", false)
                else -> null
            }
        }

        // The status-derived color is only the fallback, since a "color" field in the response
        // takes precedence; for example, success false without "color" gives classi_red for the
        // icon circle and the buttons.
        val color = response.optColor("color", when {
            success == null -> AppColor.black()
            success -> AppColor.classi_green
            else -> AppColor.classi_red
        })

        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)

        val view = activity.inflate(R.layout.classi_alert_popup)

        val iconHolder = view.findViewById<FrameLayout>(R.id.top_icon_holder)
        iconHolder.setColoredCircle(color)

        val iconView = view.findViewById<ImageHolder>(R.id.top_icon)
        iconView.setIcon(icon, 40, AppColor.white())

        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        subtitle.text = message

        val title = response.getStringWithDefault("title", "")

        // A blank title hides the title view, so a title of only whitespace counts as absent.
        if(title.isNotBlank()) {
            view.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
            alert.setTitle(title)
            view.findViewById<TextView>(R.id.title).text = title
        } else {
            view.findViewById<TextView>(R.id.title).visibility = View.GONE
        }

        // Set when the link button handles the follow-up instead of the response actions
        var ignoreActions = false

        // Hide all
        view.findViewById<FrameLayout>(R.id.firstbutton).visibility = View.GONE
        // Both buttons start hidden and the branches below reveal only the ones they wire up, so a
        // popup with a null status keeps neither.
        view.findViewById<FrameLayout>(R.id.secondbutton).visibility = View.GONE

        // Handle/add a link
        if(success != null) {
            // Set button
            view.findViewById<FrameLayout>(R.id.firstbutton).setRoundedBackground(color, null, 1, 10f)
            view.findViewById<FrameLayout>(R.id.secondbutton).setRoundedBackground(color, null, 1, 10f)

            val linkTitle = response.getStringWithDefault("link_title", "")

            // Vibrate if it failed
            if(!success) {
                (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).run {
                    // VibrationEffect exists only from API 26, so older devices fall back to the
                    // deprecated millisecond overload; both vibrate for 500 ms.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrate(500)
                    }
                }
            }

            val btnLink = response.optLink("link")

            // With a defined link, the link and close buttons show whatever the status. Without
            // one, success closes the popup after waitTime, and failure shows only a close button.
            if (btnLink.isDefined()) {
                view.findViewById<FrameLayout>(R.id.firstbutton).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.firstbutton_title).text = linkTitle

                view.findViewById<FrameLayout>(R.id.firstbutton).setOnClickListener {
                    // Set before dismiss() so the dismiss listener skips the response actions,
                    // leaving the follow-up to the opened link.
                    ignoreActions = true
                    alert.dismiss()
                    dep.option_widget?.openLink(btnLink)
                }

                // Add close button
                view.findViewById<FrameLayout>(R.id.secondbutton).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.secondbutton_title).text = activity.getText(R.string.app_close)
                view.findViewById<FrameLayout>(R.id.secondbutton).setOnClickListener { alert.dismiss() }
            } else if(success) {
                // On success we dismiss automatically
                Handler().postDelayed({ alert.dismiss() }, waitTime)
            } else {
                    // Add close button
                    view.findViewById<FrameLayout>(R.id.secondbutton).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.secondbutton_title).text = activity.getText(R.string.app_close)
                    view.findViewById<FrameLayout>(R.id.secondbutton).setOnClickListener { alert.dismiss() }
            }
        } else {
            // Without a status we dismiss automatically
            Handler().postDelayed({ alert.dismiss() }, waitTime)
        }

        alert.setContentView(view)

        // Fires however the popup closes: a button, the back key, a touch outside or the timed
        // dismiss.
        alert.setOnDismissListener {
            ActionHandler.handleOnDone(dep)
            if(!ignoreActions) {
                pageFragment.handleOptionalActionFromJson(response)
            }
        }
        // Broadcast before the popup is shown, so widgets learn the request finished without
        // waiting for the user to close it.
        pageFragment.broadcastMessage(WidgetMessage(WidgetMessage.Type.REQUEST_FINALIZED, "from inline submit"))
        alert.show()
        // Applied after show() so the dialog window spans the full width while its height follows
        // the content.
        alert.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun fail(error: Exception) {
        // The friendly error text replaces the progress message, falling back to the unknown-error
        // string when printFriendlyError returns null.
        dialog.setMessage(AlmaLog.printFriendlyError(error) ?: activity.getString(R.string.app_error_unknown))

        // Network errors are shown to the user but not logged as errors.
        if(!AlmaLog.isNetworkError(error)) {
            AlmaLog.e(error)
        }
        // The progress dialog keeps showing the error for 2 seconds; the dismiss listener below is
        // set before that delay ends, so handleOnDone still runs.
        Handler().postDelayed({ dialog.dismiss() }, 2000)

        dialog.setOnDismissListener {
            ActionHandler.handleOnDone(dep)
        }
        pageFragment.broadcastMessage(WidgetMessage(WidgetMessage.Type.REQUEST_FINALIZED, "from inline submit"))
    }
}
