/*
 * The app's entry screen. onCreate either forwards an intent that already carries an
 * authentication result to MainActivity and finishes, or shows the login screen chosen by a string
 * resource. Login screens are BaseLoginFragment subclasses that get this activity, the launch
 * intent and their type, and applyLoginFragment lets a screen swap itself for another type. QR
 * scanner results started from a login screen come back through onActivityResult to EIQRScanner.
 */
package nl.brileto.designtest

import android.content.Intent
import android.os.Bundle
import nl.brileto.designtest.activities.EIQRScanner
import nl.brileto.designtest.extensions.getAuthenticationResult
import nl.brileto.designtest.loginfragments.BaseLoginFragment
import nl.brileto.designtest.loginfragments.ClassiLoginFragment
import nl.brileto.designtest.loginfragments.DefaultLoginFragment
import nl.brileto.designtest.loginfragments.EventInsightContainerFragment
import nl.brileto.designtest.loginfragments.EventInsightLoginFragment
import nl.brileto.designtest.loginfragments.GuestLoginFragment
import nl.brileto.designtest.loginfragments.MunicipalityLoginFragment
import nl.brileto.designtest.loginfragments.PlaygroundFragment
import nl.brileto.designtest.utilities.LocaleOverrule

/**
 * The launcher. Shows the login screen named by the string resource login_screen (a FragmentTypes
 * name), unless the intent already carries an authentication result (a push tapped while logged
 * in), which goes straight on to MainActivity with the push's open_link and open_tab.
 */
class LoginActivity : BaseActivity() {

    /**
     * Each name maps to one login screen in applyLoginFragment. The login_screen resource must
     * match one of these names, ignoring case and surrounding spaces.
     */
    enum class FragmentTypes { NORMAL, CLASSI, EVENTINSIGHT, GUEST, PLAYGROUND, MUNICIPALITY, CONTAINER }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is set before any screen is built, so both branches use it.
        LocaleOverrule.setLocale(this)

        val result = intent.getAuthenticationResult()
        if (result != null) {
            // open_tab defaults to 0 and open_link may be null.
            MainActivity.startNewMainActivity(this, result, intent.getStringExtra("open_link"), intent.getIntExtra("open_tab", 0))
            // finish() keeps the login screen off the back stack, so back from MainActivity does
            // not return here.
            finish()
            return
        }
        // Without a result the login screen gets this intent, so open_link and open_tab are
        // passed on once the user has logged in.
        applyLoginFragment(FragmentTypes.valueOf(getString(R.string.login_screen).trim().toUpperCase()), null)
    }

    /**
     * Replaces the shown login screen with a new one of the given type. extra is reserved for
     * data for the new screen; every caller passes null.
     */
    fun applyLoginFragment(type: FragmentTypes, extra: Any?) {
        val fragment: BaseLoginFragment = when (type) {
            FragmentTypes.NORMAL -> DefaultLoginFragment()
            FragmentTypes.CLASSI -> ClassiLoginFragment()
            FragmentTypes.EVENTINSIGHT -> EventInsightLoginFragment()
            FragmentTypes.GUEST -> GuestLoginFragment()
            FragmentTypes.PLAYGROUND -> PlaygroundFragment()
            FragmentTypes.MUNICIPALITY -> MunicipalityLoginFragment()
            FragmentTypes.CONTAINER -> EventInsightContainerFragment()
        }
        // The fragment gets the activity, the intent and its own type before it is attached.
        fragment.loginActivity = this
        fragment.intent = intent
        fragment.fragmentType = type
        // replace() drops the previous login screen, so only one is shown.
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    /**
     * The QR scanner started by a login screen answers here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scanner handler gets every result, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data)
        EIQRScanner.handleOnActivityResult(requestCode, resultCode, data, this)
    }
}
