/*
 * Shows a login choice screen with a gradient Facebook button, a plain "normal login" button that
 * opens ClassiLoginFormActivity, and a close button that finishes the screen. Facebook login runs
 * in a loop across three pieces. A click calls LoginManager with this activity. The result comes
 * back through onActivityResult. That forwards it to callbackManager, which hands it to the
 * FacebookLoginCallback registered at the end of onCreate. Registration happens in onCreate,
 * before any click can start a login, so the callback is already in place when a result arrives.
 */
package nl.brileto.designtest.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import nl.brileto.designtest.BaseActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setGradientBackground
import nl.brileto.designtest.loginfragments.ClassiLoginFragment
import nl.brileto.designtest.utilities.AppColor

class ClassiLoginButtonsActivity : BaseActivity() {
    /**
     * The same CallbackManager instance must be used both for registerCallback in onCreate and for
     * forwarding in onActivityResult, or the Facebook result reaches no callback.
     */
    val callbackManager = CallbackManager.Factory.create();

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is the only route by which the Facebook login result reaches
        // FacebookLoginCallback.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_classi2_buttons)
        findViewById<TextView>(R.id.login_header).setTextColor(ClassiLoginFragment.blue.toInt())

        // Facebook sign in
        findViewById<FrameLayout>(R.id.login_with_facebook).setGradientBackground(
                listOf<Int>(ClassiLoginFragment.facebook_dark.toInt(), ClassiLoginFragment.facebook_light.toInt()),
                listOf<Float>(0f, 1f), 150f)
        findViewById<ImageHolder>(R.id.facebook_button).setIcon("cl_facebook", 24, AppColor.white())
        findViewById<ImageHolder>(R.id.facebook_button).visibility = View.GONE
        findViewById<TextView>(R.id.login_with_facebook_text).setTextColor(ClassiLoginFragment.white.toInt())
        findViewById<FrameLayout>(R.id.login_with_facebook).setOnClickListener {
            // Asks for the email, public_profile and user_friends read permissions. The outcome
            // returns through onActivityResult, not through this listener.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile", "user_friends"))
        }

        // Normal login
        findViewById<FrameLayout>(R.id.normal_login).setGradientBackground(
                listOf<Int>(ClassiLoginFragment.white.toInt(), ClassiLoginFragment.white.toInt()),
                listOf<Float>(0f, 1f), 150f)
        findViewById<TextView>(R.id.normal_login_text).setTextColor(ClassiLoginFragment.orange_dark.toInt())
        findViewById<FrameLayout>(R.id.normal_login).setOnClickListener {
            // This screen is not finished here, so pressing back in the form activity returns to
            // this choice screen.
            var intent = Intent(this, ClassiLoginFormActivity::class.java)
            this.startActivity(intent)
        }

        // Close button
        findViewById<ImageHolder>(R.id.return_button).setIcon("cl_cross", 20, ClassiLoginFragment.orange_dark)
        findViewById<ImageHolder>(R.id.return_button).setOnClickListener {
            // Closes only this screen and sets no activity result.
            finish()
        }

        // Facebook login listener
        LoginManager.getInstance().registerCallback(this.callbackManager, FacebookLoginCallback(this))

    }

}
