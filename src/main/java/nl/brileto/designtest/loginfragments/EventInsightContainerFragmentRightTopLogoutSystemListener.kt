/*
 * A click handler that asks for confirmation before logging out of the container. On confirm it
 * drops the container session through SessionManager and asks the login activity to rebuild the
 * fragment of the same type.
 */
package nl.brileto.designtest.loginfragments

import android.app.AlertDialog
import android.view.View
import nl.brileto.designtest.R
import nl.brileto.designtest.SessionManager

/**
 * The avatar of the container screen: after confirming, the user is logged out of the container
 * (container and app token forgotten) and the screen is rebuilt without them.
 */
class EventInsightContainerFragmentRightTopLogoutSystemListener(
        private val fragment: EventInsightContainerFragment,
        private val rootView: View
) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(rootView.context)
                .setMessage(R.string.login_container_logout_question)
                .setPositiveButton(R.string.app_error_login_logout) { _, _ ->
                    SessionManager.getInstance().forgetContainerSessionInstance()
                    // Without a login activity the session is still forgotten, but nothing is
                    // rebuilt.
                    fragment.loginActivity?.applyLoginFragment(fragment.fragmentType, null)
                }
                .setNegativeButton(R.string.app_back_text, null)
                .show()
    }
}
