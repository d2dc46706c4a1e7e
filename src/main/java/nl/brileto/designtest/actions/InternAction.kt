/*
 * Dispatches an in-app link by its url string. Chat URLs open a chat screen, fixed keywords drive
 * logout, the store update prompt, navigation, refresh and scrolling, and prefixed forms select a
 * tab or scroll to a group. Matching runs through an if/else chain, so the first matching branch
 * wins and anything unmatched shows an error dialog. After any branch openInternAction calls
 * ActionHandler.handleOnDone, even when the work it started is still waiting on a Handler or a
 * dialog. scrollToGroupLink finds the first visible widget whose group identifier equals the url
 * and smooth-scrolls to it.
 */
package nl.brileto.designtest.actions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView

import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.support.WidgetScrollAdapter
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.DialogManager

class InternAction {
    fun openInternAction(dep: ActionHandler.DepInjection) {
        val link = dep.link
        val activity = dep.activity
        val page_fragment = dep.page_fragment

        // Only this check trims the url; the other branches compare the raw string, so " logout"
        // falls through to the error branch.
        if (link.url.trim().startsWith("chat")) {

            val url = Uri.parse(link.url)
            // Missing login parameters become empty strings rather than null.
            val user_login_authentication = ChatAction.ChatAuthentication(
                userId = url.getQueryParameter("login_user_id") ?: "",
                email = url.getQueryParameter("login_email") ?: "",
                password = url.getQueryParameter("login_password") ?: "",
                imageLink = url.getQueryParameter("login_image") ?: "",
                displayName = url.getQueryParameter("login_display") ?: "")


            val chat_type = url.getQueryParameter("type")

            // Type "user" opens a one-to-one chat and "group" a group chat; any other value, or
            // none, goes to openAllApps.
            if (chat_type == "user") {
                val target_chat_user_id = url.getQueryParameter("target_user_id") ?: ""
                val target_display_name = url.getQueryParameter("target_display_name")
                        ?: "No Display Name given"

                val specific_chat = ChatAction.SpecificChat(auth = user_login_authentication,
                        userId = target_chat_user_id,
                        displayName = target_display_name)

                ChatAction().openSpecificChat(dep.activity, specific_chat)

            } else if (chat_type == "group") {
                // We need to know in what channel the chat is
                val target_users = url.getQueryParameter("target_users") ?: ""

                // "a;b" gives ["a","b"], while an empty or missing target_users gives [""], a
                // single empty entry.
                val target_users_array = target_users.split(";")

                // The channel is always TEST, whatever the URL says.
                val group_channel = ChatAction.Channel.TEST

                // Name and group id stay nullable, unlike the image, which defaults to "".
                val target_display_name = url.getQueryParameter("target_name")
                val target_group_id = url.getQueryParameter("target_group_id")
                val target_image = url.getQueryParameter("target_image") ?: ""

                // Saved it in a format to call this afterwards
                val specific_chat = ChatAction.SpecificGroup(auth = user_login_authentication,
                        members = target_users_array,
                        type = group_channel,
                        groupId = target_group_id,
                        name = target_display_name,
                        image = target_image)

                ChatAction().openGroup(dep.activity, specific_chat)

            } else {
                val chat = ChatAction()
                chat.openAllApps(dep.activity, user_login_authentication)
            }

        } else if (link.url == "logout") {
            SessionManager.getInstance().forgetSession()
            val i = Intent(activity, LoginActivity::class.java)
            // Clearing the task removes the existing activities, so back cannot return to screens
            // from the ended session.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(i)

        } else if (link.url == "update") {
            val appPackageName = "nl.eventinsight.app173"
            val builder = AlertDialog.Builder(activity)
            val dialog = builder
                    .setTitle(activity.getString(R.string.app_outdated_app_title))
                    .setMessage(activity.getString(R.string.app_outdated_app_text))
                    .setNegativeButton(activity.getString(R.string.app_alert_deny_text), null)
                    .setPositiveButton(activity.getString(R.string.app_alert_confirm_text)) { _, _ ->
                        // Open the store page of the app
                        try {
                            // The market scheme opens the store app; if no app handles it,
                            // ActivityNotFoundException falls back to the web page.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                        } catch (ex: ActivityNotFoundException) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                        }
                    }
                    .create()
            dialog.show()

        } else if (link.url == "back") {
            // "back" and "stack-close" do nothing unless the host is a MainActivity.
            if (activity is MainActivity) {
                activity.onBackOfAction()
            }

        } else if (link.url == "stack-close") {
            if (activity is MainActivity) {
                activity.bigFragmentManager.closeStack()
            }

        } else if (link.url == "popup-close") {
            DialogManager.closeIfBottomSheet()

        } else if (link.url == "refresh") {
            page_fragment.refreshPage()

        } else if (link.url == "scroll-to-top") {
            // Runs once the fragment has its view and jumps without animation, unlike
            // scrollToGroupLink.
            page_fragment.onActivityAvailable({ _, view ->
                val recyclerView = view.findViewById<RecyclerView>(R.id.my_recycler_view)
                recyclerView.scrollToPosition(0)
            })

        } else if (link.url == "slow-back") {
            // Use a slower transition then normal android
            val handler = Handler()
            // Goes back only after 800 ms, so handleOnDone below runs first.
            handler.postDelayed({ activity.onBackPressed() }, 800)

        } else if (link.url.startsWith("opentab_", true)) {
            // The prefix is removed case-insensitively: "opentab_3" gives 3 and "OPENTAB_7" gives
            // 7. A non-numeric suffix is logged and falls back to tab 0.
            val targetTabId: Int = try {
                link.url.replace("opentab_", "", true).toInt()
            } catch (ex: Exception) {
                AlmaLog.e(ex)
                0
            }

            page_fragment.setSelectedTabGroup(targetTabId)
            // Reapplies the base page so the chosen tab shows; if that page isn't loaded, an error
            // dialog is shown instead.
            val nativePage = page_fragment.getPage(PageFragment.PageType.BASE)
            if (nativePage != null) {
                page_fragment.applyPage(nativePage)
            } else {
                val errorString = activity.getString(R.string.app_error_data_not_loaded)
                page_fragment.showErrorDialogFromString(errorString)
            }

        } else if (link.url.startsWith("gotogroup_", true)) {
            // This replace is case-sensitive, unlike the startsWith check, so "GOTOGROUP_x" keeps
            // its prefix inside the identifier.
            val groupIdentifier = link.url.replace("gotogroup_", "")

            val handler = Handler()
            // Posted so the scroll runs after the current handling has finished.
            handler.post { page_fragment.scrollToGroup(groupIdentifier) }

        } else {
            page_fragment.showErrorDialogFromString("Action Link type ${link.url} not implemented")
        }

        ActionHandler.handleOnDone(dep)
    }


    /**
     * Here link.url is the group identifier itself, without a prefix.
     */
    fun scrollToGroupLink(dependencies: ActionHandler.DepInjection) {
        val link = dependencies.link
        val page_fragment = dependencies.page_fragment

        page_fragment.onActivityAvailable({ _, view ->
            var targetposition = -1

            // The index counts only the widgets left after filterHiddenObjects, so the search
            // skips hidden ones.
            val objects = WidgetScrollAdapter.filterHiddenObjects(page_fragment.getCurrentActiveWidgets())
            for ((index, data) in objects.withIndex()) {
                if (data.groupIdentifier == link.url) {
                    targetposition = index
                    break
                }
            }

            AlmaLog.d("Scroll to position = ${targetposition} with identifier ${link.url}")
            // A value of -1 means no match, and then nothing scrolls.
            if (targetposition >= 0) {
                val smoothScroller = object : LinearSmoothScroller(dependencies.activity) {
                    override fun getVerticalSnapPreference(): Int {
                        // SNAP_TO_START brings the group to the top of the list rather than just
                        // into view.
                        return LinearSmoothScroller.SNAP_TO_START
                    }
                }
                smoothScroller.targetPosition = targetposition

                val recyclerView = view.findViewById<RecyclerView>(R.id.my_recycler_view)
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
            }
        })
    }
}
