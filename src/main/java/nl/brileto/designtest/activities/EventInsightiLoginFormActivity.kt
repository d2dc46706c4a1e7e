/*
 * Lays out the form, takes the button colours from LoginColorObject and reads the last name from
 * UsernameStorage. A tap saves the typed name with apply, which does not wait for the write, and
 * then passes name and password to LoginFunctions.performLogin; only the name is saved here.
 */
package nl.brileto.designtest.activities

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import nl.brileto.designtest.BaseActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.utilities.LoginColorObject
import nl.brileto.designtest.utilities.LoginFunctions

/**
 * "Already an account" form of the event-insight login page; the last used name is filled in.
 */
class EventInsightiLoginFormActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ei_login_form)

        val colors = LoginColorObject(this)
        val prefs = getSharedPreferences("UsernameStorage", MODE_PRIVATE)
        findViewById<EditText>(R.id.username).setText(prefs.getString("username", ""))

        // The text view itself acts as the button and carries the background, the text colour and
        // the click listener.
        val button = findViewById<TextView>(R.id.loginButtonText)
        button.setBackgroundColor(colors.buttonBackgroundColor)
        button.setTextColor(colors.buttonTextColor)
        button.setOnClickListener {
            val username = findViewById<EditText>(R.id.username).text.toString()
            prefs.edit().putString("username", username).apply()
            LoginFunctions.performLogin(this, username, findViewById<EditText>(R.id.password).text.toString())
        }
    }
}
