/*
 * Receives the outcome of the Facebook login flow. On success the access token's user id and token
 * go to RestClient.loginWithFacebook, and the server's answer is handled by the same
 * LoginFunctions.resultCallback as a password login.
 */
package nl.brileto.designtest.activities

import android.app.Activity
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.utilities.LoginFunctions

/**
 * A Facebook sign-in logs in at the server with the Facebook user id and token; cancel and error
 * are told to the user.
 */
class FacebookLoginCallback(private val activity: Activity) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        RestClient.getDefaultConnection().loginWithFacebook(
                result.accessToken.userId,
                result.accessToken.token,
                LoginFunctions.resultCallback(activity))
    }

    override fun onCancel() {
        Toast.makeText(activity, R.string.login_facebook_cancelled, Toast.LENGTH_LONG).show()
    }

    override fun onError(error: FacebookException) {
        // A missing exception message is formatted into the error text as an empty string.
        Toast.makeText(activity, activity.getString(R.string.login_facebook_error, error.message ?: ""), Toast.LENGTH_LONG).show()
    }
}
