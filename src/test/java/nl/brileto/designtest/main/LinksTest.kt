package nl.brileto.designtest.main

import android.app.Dialog
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.elements.FlowLayout
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.support.FormData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The right-hand (save) button of a dialog's MenuBar. */
    private fun save(d: Dialog) = ((d.findViewById<MenuBar>(R.id.menu).getChildAt(2) as LinearLayout).getChildAt(0)).performClick()

    private fun waitResult(message: String) = TestSupport.waitUntil(what = "result '$message'") {
        dialog().findViewById<TextView>(R.id.subtitle)?.text?.toString() == message
    }

    /** Job 13, part 1: a tapped row opens its page; the intern actions do what they say. */
    @Test
    fun linksOpenPagesAndInternActionsRun() {
        val a = Main.start()
        Main.click(a, "Wall")
        Main.waitTitle(a, "Wall")
        Main.open(a, "intern-action:back")
        Main.waitTitle(a, Main.HOME)

        Main.tap(a, "More")
        TestSupport.waitUntil(what = "tab group 1") { Main.rows(a).adapter?.itemCount == 1 }
        Main.tap(a, "Back to the start")
        TestSupport.waitUntil(what = "tab group 0") { Main.rows(a).adapter?.itemCount == 19 }

        Main.open(a, "intern-action:no-such-action")
        TestSupport.idle()
        assertEquals("Action Link type no-such-action not implemented", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        Main.tap(a, "Log out")
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(SessionManager.instance.hasToken())
    }

    /** Job 13, part 2: alert, note editor, tags, inline submit and reaction reach their results. */
    @Test
    fun dialogsAndSubmitsReachTheirResults() {
        val a = Main.start()
        Main.tap(a, "Opening hours")
        TestSupport.idle()
        assertEquals("The venue opens at 08:30.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        Main.tap(a, "My notes")
        dialog().findViewById<EditText>(R.id.edit_note).setText("Bring a laptop")
        save(dialog())
        waitResult("Saved value: Bring a laptop")
        val home = Main.call { RestClient.getDefaultConnection().get("v3/view/page/home", FormData(), it) }
        assertTrue(home.toString().contains("Bring a laptop"))

        Main.tap(a, "Topics")
        val tags = Main.badge(a, "Topics").data.link.tags
        assertFalse(tags[0].currentSelected)
        ((dialog().findViewById<FlowLayout>(R.id.tag_group).getChildAt(0) as FrameLayout).getChildAt(0)).performClick()
        assertTrue(tags[0].currentSelected)
        dialog().dismiss()

        Main.tap(a, "Send feedback")
        waitResult("Saved feedback: I like this event")

        Main.open(a, "intern-link:v3/view/page/post1")
        Main.waitTitle(a, "Post")
        val reaction = Main.top(a).getCurrentActiveWidgets().first { it.widgetType == "EiReactionWidget" }
        Main.rows(a).scrollToPosition(Main.top(a).getCurrentActiveWidgets().indexOf(reaction))
        TestSupport.waitUntil(what = "reaction row") { reaction.view != null }
        reaction.view!!.performClick()
        dialog().findViewById<EditText>(R.id.popup_main_content).setText("Great post")
        save(dialog())
        waitResult("Your reaction is posted as Anna de Vries")
    }
}
