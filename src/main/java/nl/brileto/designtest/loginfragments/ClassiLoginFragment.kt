/*
 * Inflates the CLASSI login page and colours its header and button from the companion colour
 * constants. It tries an automatic login before returning the view, and its button opens
 * ClassiLoginButtonsActivity.
 */
package nl.brileto.designtest.loginfragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.activities.ClassiLoginButtonsActivity
import nl.brileto.designtest.extensions.setGradientBackground
import nl.brileto.designtest.utilities.AppColor

/**
 * The CLASSI screen: resumes a stored session, otherwise offers the button that opens the sign-in
 * choices (ClassiLoginButtonsActivity).
 */
class ClassiLoginFragment : BaseLoginFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setStatusBar()
        // The layout is inflated without a parent, so the root's XML layout params are not
        // applied.
        val layout = inflater!!.inflate(R.layout.login_classi_page, null)
        // Top padding equal to the status bar height keeps the content below the status bar.
        layout.setPadding(0, getStatusBarHeight(), 0, 0)

        layout.findViewById<TextView>(R.id.login_header).setTextColor(blue.toInt())
        // Both gradient stops use the same colour, so the button is a flat fill.
        layout.findViewById<FrameLayout>(R.id.normal_login).setGradientBackground(
                listOf(orange_dark.toInt(), orange_dark.toInt()), listOf(0f, 1f), 150f)
        layout.findViewById<TextView>(R.id.normal_login_text).setTextColor(white.toInt())
        layout.findViewById<FrameLayout>(R.id.normal_login).setOnClickListener {
            startActivity(Intent(activity, ClassiLoginButtonsActivity::class.java))
        }

        // Called on every view creation, after the layout is fully set up.
        performAutoLogin()
        return layout
    }

    companion object {
        val blue = AppColor("#1B75BB")
        val white = AppColor("#FFFFFF")
        val orange_dark = AppColor("#E8591A")
        val facebook_dark = AppColor("#2D4373")
        val facebook_light = AppColor("#3B5998")
    }
}
