/*
 * Shows an empty LinearLayout and logs in without user input: with a stored session token it logs
 * in using that token, otherwise as guest. A "debug_autologin" intent extra overrides this. In
 * that case onCreateView leaves the decision to debugTooling, which clears the session, runs the
 * same auto-login for "guest", does nothing for "disable" and shows a toast for any other value.
 */
package nl.brileto.designtest.loginfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import nl.brileto.designtest.SessionManager

class GuestLoginFragment : BaseLoginFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setStatusBar()

        val ll = LinearLayout(loginActivity ?: activity)

        debugTooling()

        // The debug extra decides the login itself.
        if (!intent.hasExtra("debug_autologin")) performAutoLogin()

        return ll
    }

    override fun performAutoLogin() {
        if (SessionManager.getInstance().hasToken()) {
            performLoginWithSessionToken()
        } else {
            loginGuestOnlyApp()
        }
    }

    private fun debugTooling() {
        if (intent.hasExtra("debug_autologin")) {
            SessionManager.getInstance().forgetSession()
            val type = intent.getStringExtra("debug_autologin")
            if (type == "guest") {
                performAutoLogin()
            } else if (type == "disable") {
                // Auto-login explicitly disabled
            } else {
                // The toast needs loginActivity; when it is null, an unknown type passes without
                // any message.
                loginActivity?.let { Toast.makeText(it, "Unknown Login type " + type, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
