/*
 * Only a namespace for Preset, a plain holder of the fields a preset login needs, with no
 * behaviour of its own.
 */
package nl.brileto.designtest.utilities

import nl.brileto.designtest.LoginActivity

object ConfigOverrideLogin {
    /**
     * A login that overrides the app's configuration: another server (base_url), user type and
     * login screen, with a session token or a user name and password to log in with.
     */
    class Preset(
            val title: String,
            val base_url: String?,
            val login_screen: LoginActivity.FragmentTypes,
            val usertype: String,
            val subtitle: String,
            val username: String,
            val token: String,
            val password: String)
}
