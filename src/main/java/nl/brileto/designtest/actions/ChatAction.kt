/*
 * Holds the values that describe a one-to-one chat, a group and the credentials used for them, and
 * offers entry points that each take a Context plus one of these values. openSpecificChat and
 * openAllApps each build a no-argument lambda and hand it, together with the credentials, to
 * authOrJustRun.
 */
package nl.brileto.designtest.actions

import android.content.Context
import nl.brileto.designtest.utilities.AlmaLog

class ChatAction {
    data class SpecificChat(
        val auth: ChatAuthentication,
        val userId: String,
        val displayName: String
    )

    data class SpecificGroup(
        val auth: ChatAuthentication,
        val members: List<String>,
        val type: Channel,
        val name: String,
        val groupId: String,
        val image: String
    )

    data class ChatAuthentication(
        val userId: String,
        val email: String,
        val password: String,
        val imageLink: String,
        val displayName: String
    ) {
        // Keeps the password out of logs
        override fun toString(): String =
            "ChatAuthentication(userId=" + userId + ", email=" + email + ", password=***" +
                ", imageLink=" + imageLink + ", displayName=" + displayName + ")"
    }

    enum class Channel {
        TEST
    }

    fun openSpecificChat(context: Context, chat: SpecificChat) {
        // SpecificChat's data-class toString embeds auth through its overridden toString, so this
        // log line shows password=*** and never the real password.
        AlmaLog.d("CREATE GROUP " + chat)
        val openSpecificChatRun: () -> Unit = {

        }
        authOrJustRun(context, chat.auth, openSpecificChatRun)
    }

    fun openAllApps(context: Context, auth: ChatAuthentication) {
        val openAllAppsRun: () -> Unit = {

        }
        authOrJustRun(context, auth, openAllAppsRun)
    }

    private fun authOrJustRun(context: Context, auth: ChatAuthentication, run: () -> Unit) {
    }

    fun openGroup(context: Context, group: SpecificGroup) {

    }
}
