/*
 * Logs a user in by postal code: the field's text goes to loginWithGemeente, with the default busy
 * callback, from either the login button or the Enter key. Before performAutoLogin runs,
 * debugTooling can prefill the field from a string resource and then from the "debug_user" extra.
 * When "debug_autologin" is "municipality", it clears the session and fires the button's click
 * handler.
 */
package nl.brileto.designtest.loginfragments

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setColoredPillButton
import nl.brileto.designtest.extensions.setGradientBackgroundColor
import nl.brileto.designtest.utilities.AppColor

class MunicipalityLoginFragment : BaseLoginFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setStatusBar()

        val loginLayout = inflater!!.inflate(R.layout.login_municipality_layout, null)


        loginLayout.findViewById<ImageHolder>(R.id.postalCode_label).setIcon("md-place", 20, Color.GRAY)

        loginLayout.findViewById<Button>(R.id.loginButton).setColoredPillButton(baseColor(), baseColor().inverseColor(), 10f)

        loginLayout.findViewById<LinearLayout>(R.id.loginFields).setGradientBackgroundColor(AppColor(Color.WHITE))

        // Enter produces a key-down and a key-up event; acting only on ACTION_DOWN makes one press
        // submit once. Returning false lets the EditText still handle the key itself.
        loginLayout.findViewById<EditText>(R.id.postalCode_field).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The field is read when the event fires, so the current text is sent rather
                    // than the text present at view creation.
                    val postalCode = loginLayout.findViewById<EditText>(R.id.postalCode_field).text.toString()
                    loginMunicipality(postalCode)
                }
            }
            false
        }

        loginLayout.findViewById<Button>(R.id.loginButton).setOnClickListener {
            val postalCode = loginLayout.findViewById<EditText>(R.id.postalCode_field).text.toString()
            loginMunicipality(postalCode)
        }

        debugTooling(loginLayout)

        performAutoLogin()

        return loginLayout
    }

    private fun debugTooling(loginLayout: View) {
        if (getString(R.string.login_preset_user) != null) {
            // The resource text is applied first, so a "debug_user" extra set just after it takes
            // precedence.
            loginLayout.findViewById<EditText>(R.id.postalCode_field).setText(R.string.login_preset_user)
        }
        if (intent.hasExtra("debug_user")) {
            loginLayout.findViewById<EditText>(R.id.postalCode_field).setText(intent.getStringExtra("debug_user"))
        }

        if (intent.hasExtra("debug_autologin")) {
            SessionManager.getInstance().forgetSession()
            val type = intent.getStringExtra("debug_autologin")
            if (type == "municipality") {
                // callOnClick runs the same listener as a tap, so the debug login sends the
                // prefilled postal code through loginMunicipality.
                loginLayout.findViewById<Button>(R.id.loginButton).callOnClick()
            } else if (type == "disable") {
                // Auto-login explicitly disabled
            } else {
                loginActivity?.let { Toast.makeText(it, "Unknown Login type " + type, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Public, so a postal code can be submitted directly; the string is passed on as given, with
     * no check for empty input here.
     */
    fun loginMunicipality(postalCode: String) {
        RestClient.getDefaultConnection().loginWithGemeente(
            postalCode,
            defaultRestResponseCallback(R.string.app_login_busy_normal)
        )
    }
}
