/*
 * Builds the sign-in screen from its layout and colours the login button and close icon with
 * ClassiLoginFragment's orange and white. It fills the user name from the UsernameStorage
 * preferences. A tap on the button first saves the typed name there, so the next opening shows it,
 * and then hands name and password to LoginFunctions.performLogin.
 */
package nl.brileto.designtest.activities

import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import nl.brileto.designtest.BaseActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setGradientBackground
import nl.brileto.designtest.loginfragments.ClassiLoginFragment
import nl.brileto.designtest.utilities.LoginFunctions

/**
 * User name and password form of the CLASSI sign-in; the last used name is filled in.
 */
class ClassiLoginFormActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_classi_form)

        // The event-insight form uses the same preference file and key, so a name saved on one
        // screen appears on the other.
        val prefs = getSharedPreferences("UsernameStorage", MODE_PRIVATE)
        findViewById<EditText>(R.id.username).setText(prefs.getString("username", ""))

        // Both gradient stops have the same colour, so the button is a flat dark orange.
        findViewById<FrameLayout>(R.id.loginButton).setGradientBackground(
                listOf(ClassiLoginFragment.orange_dark.toInt(), ClassiLoginFragment.orange_dark.toInt()), listOf(0f, 1f), 150f)
        findViewById<TextView>(R.id.loginButtonText).setTextColor(ClassiLoginFragment.white.toInt())
        findViewById<FrameLayout>(R.id.loginButton).setOnClickListener {
            val username = findViewById<EditText>(R.id.username).text.toString()
            prefs.edit().putString("username", username).apply()
            LoginFunctions.performLogin(this, username, findViewById<EditText>(R.id.password).text.toString())
        }

        findViewById<ImageHolder>(R.id.return_button).setIcon("cl_cross", 20, ClassiLoginFragment.orange_dark)
        findViewById<ImageHolder>(R.id.return_button).setOnClickListener { finish() }
    }
}
