/*
 * Builds the default username and password login screen: it inflates the layout, styles the icons,
 * button and fields from the base color, restores the last used username, and wires the Enter key,
 * the login button and the guest button to login calls. performLogin saves the username to shared
 * preferences before sending the credentials through the REST client with a shared response
 * callback. debugTooling runs only after every listener is attached, because it can simulate
 * clicks, and performAutoLogin is called after it.
 */
package nl.brileto.designtest.loginfragments

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import kotlinx.android.synthetic.main.login_default_layout.view.*

import nl.brileto.designtest.AppController
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setColoredPillButton
import nl.brileto.designtest.extensions.setGradientBackgroundColor
import nl.brileto.designtest.extensions.setRipple
import nl.brileto.designtest.utilities.AppColor

import org.jetbrains.anko.margin

class DefaultLoginFragment : BaseLoginFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setStatusBar()
        // Top padding equal to the status bar height keeps the content from drawing underneath the
        // status bar.
        val layout = inflater!!.inflate(R.layout.login_default_layout, null)
        layout.setPadding(0, getStatusBarHeight(), 0, 0)

        val usernameLabelImage = layout.findViewById<ImageHolder>(R.id.usernameLabel)
        usernameLabelImage.setIcon("md-account-circle", 20, Color.GRAY)

        val passwordLabelImage = layout.findViewById<ImageHolder>(R.id.passwordLabel)
        passwordLabelImage.setIcon("md-lock", 20, Color.GRAY)

        val loginButton = layout.findViewById<FrameLayout>(R.id.loginButton)
        // The login button gets both the base color and its inverse, and its label gets the
        // contrast color later on.
        val brandStyle = baseColor().inverseColor()
        loginButton.setColoredPillButton(baseColor(), brandStyle, 10f)

        val loginFields = layout.findViewById<LinearLayout>(R.id.loginFields)
        loginFields.setGradientBackgroundColor(AppColor(Color.WHITE))


        // Grab and show the last used username
        val settings = activity!!.getSharedPreferences("UsernameStorage", Context.MODE_PRIVATE)
        // With no stored username, the default empty string leaves the field blank on first use.
        layout.username.setText(settings.getString("username", ""))

        // The key listener fires for both key down and key up, so only ACTION_DOWN triggers a
        // login. Otherwise one Enter press would send two requests.
        layout.password.setOnKeyListener { _, keyCode, keyEvent ->
            if(keyCode == KeyEvent.KEYCODE_ENTER)
                if(keyEvent.action == KeyEvent.ACTION_DOWN) {
                    val username = layout.username.text.toString()
                    val password = layout.password.text.toString()
                    performLogin(username,password)
                }
            // Returning false for every key leaves the event unconsumed, so normal typing and
            // default Enter handling still reach the field.
            return@setOnKeyListener false
        }

        layout.loginButton.setOnClickListener { _ ->
            val username = layout.username.text.toString()
            val password = layout.password.text.toString()
            performLogin(username,password)
        }

        layout.loginButtonText.setTextColor(contrastColor().toInt())
        layout.loginAsGuest.setRipple(AppColor("#292929"),AppColor(Color.GRAY))
        layout.loginAsGuest.setOnClickListener {
            loginGuestOnlyApp()
        }

        // Resetting the typeface and setting the transformation explicitly keep the password
        // masked while it is shown in the default font.
        layout.password.typeface = Typeface.DEFAULT
        layout.password.transformationMethod = PasswordTransformationMethod()

        // When is_classi is set, the margin around the top image is removed.
        if (AppController.is_classi) {
            val params = layout.top_image.layoutParams as LinearLayout.LayoutParams
            params.margin = 0
            layout.top_image.layoutParams = params
        }

        // The listeners must already be attached here, because the autologin extra in debugTooling
        // works by calling callOnClick on the buttons.
        debugTooling(layout)
        performAutoLogin()

        return layout
    }

    /**
     * The username is saved before the request is sent, so it is prefilled next time even if the
     * login fails. apply() writes the value asynchronously.
     */
    fun performLogin(username: String, password: String) {

        // Store username for prefill
        val settings = activity!!.getSharedPreferences("UsernameStorage", Context.MODE_PRIVATE)
        settings.edit().putString("username", username).apply()

        RestClient.getDefaultConnection().loginWithCredentials(username, password, defaultRestResponseCallback(R.string.app_login_busy_normal))
    }

    /**
     * Resource presets fill the fields first, and intent extras then override them.
     */
    private fun debugTooling(layout: View) {
        // ---- DEBUG TOOLING -----

        // Place preset username and password from resources in the fields
        if (getString(R.string.login_preset_user)?.isBlank() == false) {
            layout.username.setText(R.string.login_preset_user)
        }

        if (getString(R.string.login_preset_pass)?.isBlank() == false) {
            layout.password.setText(R.string.login_preset_pass)
        }

        // Override with explicit debug tooling
        if (intent.hasExtra("debug_user")) {
            layout.username.setText(intent.getStringExtra("debug_user"))
        }

        if (intent.hasExtra("debug_pass")) {
            layout.password.setText(intent.getStringExtra("debug_pass"))
        }

        // The stored session is forgotten first. Then "user" clicks the login button, which reads
        // whatever the fields now hold, and "guest" clicks the guest button. "disable" does
        // nothing, and any other value shows a toast only if loginActivity is non-null.
        if (intent.hasExtra("debug_autologin")) {
            SessionManager.getInstance().forgetSession()
            val autologinMethod = intent.getStringExtra("debug_autologin")
            when (autologinMethod){
                "user" -> layout.loginButton.callOnClick()
                "guest" -> layout.loginAsGuest.callOnClick()
                "disable" -> {}
                else -> loginActivity?.let { activity -> Toast.makeText(activity,"Unknown Login type $autologinMethod", Toast.LENGTH_LONG).show() }
            }
        }


        // ---- DEBUG TOOLING -----
    }


}
