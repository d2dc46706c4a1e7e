/*
 * Runs the login flow shared by the login screens, deciding at start whether to follow a QR deep
 * link, resume a stored session or leave the user to log in by hand through the noAutologin hook.
 * Guest, token, credential and preset logins all go through RestClient with a callback that first
 * closes the progress dialog and then routes to handleSuccess or a failure handler. At most one
 * tracked alert lives in dialog and one progress dialog in loadingDialog, and both are dismissed
 * in onStop. A successful login starts MainActivity and finishes the host activity.
 */
package nl.brileto.designtest.loginfragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import nl.brileto.designtest.AppController
import nl.brileto.designtest.DeviceID
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.activities.EIQRScanner
import nl.brileto.designtest.extensions.isDestroyedBackwardCompat
import nl.brileto.designtest.extensions.safeDismiss
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.ConfigOverrideLogin
import nl.brileto.designtest.utilities.Translations

import org.json.JSONObject

abstract class BaseLoginFragment : Fragment() {

    /**
     * Set by startLoadingDialog and dismissed by closeDialogs, which every REST callback here
     * calls before handling the result.
     */
    var loadingDialog: ProgressDialog? = null
    /**
     * Tracked alert; showAndClosePrevious dismisses the old one before storing the new one.
     */
    var dialog: Dialog? = null

    /**
     * Used only by the logout button of the auto-login failure alert to reload a login fragment.
     */
    var loginActivity: LoginActivity? = null

    /**
     * Source of the "qr" query parameter and the "open_link" and "open_tab" extras; the default
     * empty Intent makes performAutoLogin skip the QR branch.
     */
    var intent = Intent()

    /**
     * Passed back to applyLoginFragment after the user logs out from a failed auto-login.
     */
    var fragmentType = LoginActivity.FragmentTypes.NORMAL

    abstract override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View


    /**
     * Checks in order: a QR link wins even when a token is stored, then a stored token, and
     * otherwise the subclass hook runs. The retry button of handleAutoLoginFailure calls this
     * again.
     */
    open fun performAutoLogin() {
        if (intent.data != null && intent.data.getQueryParameter("qr") != null) {
            val qr = intent.data.getQueryParameter("qr")
            AlmaLog.d("QR: $qr")
            EIQRScanner.handleQrRequest(qr, activity)
        } else if (SessionManager.getInstance().hasToken()) {
            performLoginWithSessionToken()
        } else {
            noAutologin()
        }
    }

    /**
     * The progress dialog appears when the callback is built, before the guest request is sent.
     */
    fun loginGuestOnlyApp(url: String = "v3/view/authenticate") {
        RestClient.getDefaultConnection().loginWithGuest(defaultRestResponseCallback(R.string.app_login_busy_guest), url);
    }

    /**
     * Does nothing when the fragment is detached; "open_tab" defaults to 0 when missing, and
     * finishing the host keeps Back from returning to login.
     */
    open fun handleSuccess(json: JSONObject) {
        val result = AuthenticationResult(json, null)
        if (activity != null) {
            MainActivity.startNewMainActivity(
                activity,
                result,
                intent.getStringExtra("open_link"),
                intent.getIntExtra("open_tab", 0)
            )
            activity.finish()
        }
    }

    /**
     * Keeps the reference so closeDialogs can dismiss the dialog later.
     */
    fun startLoadingDialog(title: String) {
        loadingDialog = ProgressDialog.show(activity, null, title)
        loadingDialog?.show()
    }

    fun closeDialogs() {
        if (loadingDialog != null) {
            loadingDialog!!.safeDismiss()
        }
        if (dialog != null) {
            dialog!!.safeDismiss()
        }
    }

    /**
     * Hook for subclasses when neither a QR link nor a stored token is present; the default does
     * nothing.
     */
    open fun noAutologin() {

    }

    fun showAndClosePrevious(builder: AlertDialog.Builder) {
        if (dialog != null) {
            dialog!!.safeDismiss()
        }
        dialog = builder.show()
    }

    /**
     * Returns silently when the fragment is detached or the host is destroyed, so no dialog is
     * attached to a dead window. The Back button only closes the alert.
     */
    open fun handleFailure(error: Exception) {
        error.printStackTrace()
        val activity = activity?: return
        if(activity.isDestroyedBackwardCompat()) return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.app_login_error_title)
        builder.setMessage(Translations.errorTranslations(activity, error))
        builder.setPositiveButton(R.string.app_back_text, null)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        showAndClosePrevious(builder)
    }

    /**
     * Unlike handleFailure, this offers a retry, which reruns performAutoLogin, or a logout, which
     * forgets the session and reloads the login fragment.
     */
    fun handleAutoLoginFailure(error: Exception) {
        error.printStackTrace()
        if(activity.isDestroyedBackwardCompat()) return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.app_login_error_title)
        builder.setMessage(Translations.errorTranslations(activity, error))
        builder.setPositiveButton(R.string.app_error_login_retry) { _, _ ->
            performAutoLogin()
        }
        builder.setNegativeButton(R.string.app_error_login_logout) { _, _ ->
            SessionManager.getInstance().forgetSession()
            loginActivity?.applyLoginFragment(fragmentType, null)
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        showAndClosePrevious(builder)
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimen, so the result stays 0.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Failures go to handleAutoLoginFailure rather than handleFailure, so a broken stored session
     * can be retried or discarded.
     */
    fun performLoginWithSessionToken() {
        startLoadingDialog(getString(R.string.app_login_busy_normal))
        RestClient.getDefaultConnection().loginWithCurrentSession(object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                closeDialogs()
                handleSuccess(response)
            }

            override fun fail(error: Exception) {
                closeDialogs()
                handleAutoLoginFailure(error)
            }
        })
    }

    /**
     * Sets global RestClient and AppController state before logging in, and base_url must not be
     * null. GUEST takes precedence over a token, and a token over username and password. If none
     * applies, nothing is sent and no progress dialog appears.
     */
    fun loginWithPreset(preset: ConfigOverrideLogin.Preset) {
        RestClient.baseUrl = (preset.base_url!!).trim()
        RestClient.containerUrl = (preset.base_url!!).trim()
        AppController.unique_tag = DeviceID.uniqueID(activity)
        RestClient.userType = preset.usertype
        // Enum constants are singletons, so identity comparison matches them reliably.
        AppController.is_classi = preset.login_screen === LoginActivity.FragmentTypes.CLASSI
        AppController.is_eventinsight = preset.login_screen === LoginActivity.FragmentTypes.EVENTINSIGHT
        if (preset.login_screen === LoginActivity.FragmentTypes.GUEST) {
            loginGuestOnlyApp()
        } else if (!preset.token.isBlank()) {
            SessionManager.getInstance().updateSession(preset.token)
            RestClient.getDefaultConnection().loginWithCurrentSession(defaultRestResponseCallback(R.string.app_login_busy_normal))
        } else if (!preset.username.isBlank() && !preset.password.isBlank()) {
            // The username is stored before the request is sent, whatever the result of the login.
            activity.getSharedPreferences("UsernameStorage", Context.MODE_PRIVATE).edit()
                .putString("username", preset.username).apply()
            RestClient.getDefaultConnection().loginWithCredentials(
                preset.username,
                preset.password,
                defaultRestResponseCallback(R.string.app_login_busy_normal)
            )
        }
    }

    fun openClientQRScanner() {
        EIQRScanner.startQRScanner(activity, EIQRScanner.QR_SCAN_CODE)
    }

    /**
     * Dismissing here keeps dialogs from outliving the visible activity window.
     */
    override fun onStop() {
        closeDialogs()
        super.onStop()
    }

    /**
     * Both colours are parsed from string resources on every call.
     */
    fun baseColor(): AppColor = AppColor(getString(R.string.style_base))
    fun contrastColor(): AppColor = AppColor(getString(R.string.style_contrast))

    /**
     * Before Lollipop the status bar is left unchanged.
     */
    fun setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = baseColor().toInt()
            val decor = window.decorView
            // If the inverse of the base colour is opaque white, the flags are cleared so status
            // bar icons stay light. Otherwise dark icons are requested, which
            // needs API 23.
            if (baseColor().inverseColor().toInt() == Color.WHITE) {
                decor.systemUiVisibility = 0
            } else {
                decor.systemUiVisibility =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
            }
        }
    }

    /**
     * isLoggedIn is shared by every instance; no method here assigns it.
     */
    companion object LoginFragment {
        var isLoggedIn: AuthenticationResult? = null
    }

    /**
     * Shows the progress dialog as a side effect at construction, so callers build it just before
     * issuing the request. Both outcomes close the dialogs first and then dispatch to the
     * overridable handlers.
     */
    fun defaultRestResponseCallback(@StringRes wait_text: Int): RestClient.ResponseCallback {
        startLoadingDialog(getString(wait_text))
        return object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                closeDialogs()
                handleSuccess(response)
            }

            override fun fail(error: Exception) {
                closeDialogs()
                handleFailure(error)
            }
        }
    }
}
