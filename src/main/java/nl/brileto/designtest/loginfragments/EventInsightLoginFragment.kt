/*
 * Builds the event login page: a guest register button, an optional QR scanner button and a link
 * to the credentials form activity, all colored from a LoginColorObject. Once the view is built,
 * performAutoLogin either follows debug intent extras or defers to the base behaviour. When the
 * base calls noAutologin, the fragment subscribes to EventBus and receives the sticky startup
 * response that onStart requests. That response decides whether the QR button shows, whether to
 * log in as guest while AppController.disableAutoLogin is false, or whether to jump straight to
 * the form activity when registration is unavailable.
 */
package nl.brileto.designtest.loginfragments

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nl.brileto.designtest.AppController
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.activities.EventInsightiLoginFormActivity
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.LoginColorObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EventInsightLoginFragment : BaseLoginFragment() {


    /**
     * Kept so the EventBus handler, which runs outside onCreateView, can find the QR button and
     * account link; it is null until onCreateView runs, and the handler's safe calls then do
     * nothing.
     */
    var root_view : View? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val loginColors = LoginColorObject(activity)

        var layout = inflater!!.inflate(R.layout.ei_login_page, null)
        root_view = layout

        layout.setBackgroundResource(R.drawable.background)
        // Top padding equal to the status bar height keeps the content below the status bar while
        // the background extends behind it.
        layout.setPadding(0, getStatusBarHeight(), 0, 0)



        // Each button gets its own GradientDrawable from createButtonBackground, so the two
        // buttons never share one drawable instance.
        layout.findViewById<TextView>(R.id.registerButtonText).background = createButtonBackground(loginColors)
        layout.findViewById<TextView>(R.id.registerButtonText).setTextColor(loginColors.buttonTextColor)
        layout.findViewById<TextView>(R.id.registerButtonText).setOnClickListener { loginGuestOnlyApp() }

        layout.findViewById<ImageHolder>(R.id.qrButton).setIcon("fa_qrcode", 30, loginColors.buttonTextColor)
        layout.findViewById<ImageHolder>(R.id.qrButton).background = createButtonBackground(loginColors)
        layout.findViewById<ImageHolder>(R.id.qrButton).setOnClickListener { openClientQRScanner() }

        layout.findViewById<TextView>(R.id.alreadyAccount).setOnClickListener {

            startActivity(Intent(activity, EventInsightiLoginFormActivity::class.java))
        }

        layout.findViewById<TextView>(R.id.alreadyAccount).setTextColor(loginColors.buttonAlternativeTextColor)

        layout.findViewById<TextView>(R.id.footerText).setTextColor(loginColors.footerTextColor)


        // Runs after all views and listeners are wired, because the guest path can log in right
        // away.
        performAutoLogin()

        AlmaLog.d("GOT STARTED")

        return layout
    }

    /**
     * A rectangle with a corner radius of 10 (GradientDrawable takes pixels), filled with the
     * configured button background color.
     */
    private fun createButtonBackground(loginColors: LoginColorObject): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(loginColors.buttonBackgroundColor)
        shape.cornerRadius = 10f
        return shape
    }


    /**
     * Sticky with MAIN thread mode: on registration the last posted StartupResponse is delivered
     * at once on the UI thread, so views can be changed here directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStartupRequestResponse(event: RestClient.Companion.StartupResponse) {

        // Either flag shows the QR button; it is removed from the layout only when both are false.
        if (event.showQr || event.autoOpenQr) {
            root_view?.findViewById<ImageHolder>(R.id.qrButton)?.visibility = View.VISIBLE
        } else {
            root_view?.findViewById<ImageHolder>(R.id.qrButton)?.visibility = View.GONE
        }

        if (event.autoLoginAsGuest) {
            if (!event.registrationAvailable) {
                root_view?.findViewById<TextView>(R.id.alreadyAccount)?.visibility = View.GONE
            }

            // The flag is set right after the guest login, so a later delivery, for example after
            // re-registering, skips the automatic login.
            if (!AppController.disableAutoLogin) {
                loginGuestOnlyApp()
                AppController.disableAutoLogin = true
            }
        } else {
            // Without guest auto-login, and with registration unavailable, this page is replaced
            // by the credentials form and the activity is closed.
            if (!event.registrationAvailable) {
                startActivity(Intent(activity, EventInsightiLoginFormActivity::class.java))
                activity.finish()
            }
        }
    }

    override fun noAutologin() {
        super.noAutologin()

        // Subscription starts only here, so the startup response is handled only when the base
        // reports no auto-login.
        EventBus.getDefault().register(this)
    }

    override fun onStart() {
        super.onStart()

        // Asks for the startup settings on every start; the reply reaches onStartupRequestResponse
        // only if the fragment is subscribed.
        RestClient.statupRequest()
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun performAutoLogin() {
        // The "debug_autologin" extra selects the login. "user" logs in with debug_user and
        // debug_pass, using empty strings when they are missing. "guest" logs in as guest.
        // "disable" and any other value do nothing here.
        if (intent.hasExtra("debug_autologin")) {
            // The stored session is dropped first, so the debug login starts without the earlier
            // session.
            SessionManager.getInstance().forgetSession()

            val type = intent.getStringExtra("debug_autologin")
            if (type == "user") {
                RestClient.getDefaultConnection().loginWithCredentials(
                    intent.getStringExtra("debug_user") ?: "",
                    intent.getStringExtra("debug_pass") ?: "",
                    defaultRestResponseCallback(R.string.app_login_busy_normal)
                )
            } else if (type == "guest") {
                loginGuestOnlyApp()
            } else if (type == "disable") {
                // Auto-login explicitly disabled: stay on the login page
            }
        } else {
            super.performAutoLogin()
        }
    }
}
