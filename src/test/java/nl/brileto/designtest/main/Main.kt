/*
 * Drives the main screen in Robolectric tests. start() closes earlier screens, starts the backend,
 * empties the page cache, logs in through call() and launches MainActivity with the login answer,
 * then waits for the home title. Every other helper reads the top PageFragment from
 * bigFragmentManager, so they only make sense on an activity that start() returned. call() turns
 * RestClient's callback API into a blocking call by polling an Answer until one of its two fields
 * is set. started keeps every controller so that closeAll() can tear the screens down between
 * tests.
 */
package nl.brileto.designtest.main

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.classiwidgets.ClassiCourseBadgeWidget
import nl.brileto.designtest.extensions.putAuthenticationResult
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.utilities.Async
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Shared steps of the main-screen tests: log in, start MainActivity, find pages and widgets. */
object Main {
    const val HOME = "Welcome, Anna de Vries"

    /**
     * Holds the single outcome of a RestClient request; call() polls it, so whichever of ok or
     * error is set first ends the wait.
     */
    class Answer : RestClient.ResponseCallback {
        var ok: JSONObject? = null
        var error: Exception? = null
        override fun success(response: JSONObject) { ok = response }
        override fun fail(error: Exception) { this.error = error }
    }

    /**
     * Runs block with a fresh Answer and waits through TestSupport.waitUntil until success or fail
     * has fired. It returns the JSON when ok is set and rethrows the stored exception otherwise;
     * error is only read when ok is null.
     */
    fun call(block: (RestClient.ResponseCallback) -> Unit): JSONObject {
        val answer = Answer()
        block(answer)
        TestSupport.waitUntil(what = "answer") { answer.ok != null || answer.error != null }
        return answer.ok ?: throw answer.error!!
    }

    /**
     * Controllers of the activities that start() built, kept until closeAll() empties the list.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Pauses and destroys the screens start() made, so none stays subscribed on the EventBus for later tests. */
    fun closeAll() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** Logs anna in and shows the main screen with its first tab loaded; edit may change the login answer first. */
    fun start(edit: (JSONObject) -> Unit = {}): MainActivity {
        // closeAll comes first, so a second start() in the same test leaves only the new screen
        // alive.
        closeAll()
        TestSupport.startBackend()
        // Emptying the page cache keeps pages cached by earlier tests from showing in place of the
        // server's answer.
        Async.clearCache()
        // edit gets the parsed login JSON before it is wrapped, so a test can change the tabs or
        // theme of the screen it starts.
        val auth = call { RestClient.getDefaultConnection().loginWithCredentials("anna", "tulip42", it) }.also(edit)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        intent.putAuthenticationResult(AuthenticationResult(auth, null))
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that closeAll can destroy it.
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started.add(it) }.get()
        waitTitle(a, HOME)
        return a
    }

    /**
     * Throws when no page fragment is active yet.
     */
    fun top(a: MainActivity): PageFragment = a.bigFragmentManager.getCurrentActive()!!

    fun waitTitle(a: MainActivity, title: String) = TestSupport.waitUntil(what = "page '$title'") {
        // Both checks must pass: the fragment has a view and its basePage title matches. Callers
        // can then read its views straight away.
        a.bigFragmentManager.getCurrentActive()?.let { it.view != null && it.basePage?.title == title } == true
    }

    fun open(a: MainActivity, link: String) = ActionHandler.widgetRequestsNavigationToLink(null, Link.applyString(link), top(a), a)

    fun rows(a: MainActivity): RecyclerView = top(a).view!!.findViewById(R.id.my_recycler_view)

    fun badge(a: MainActivity, title: String) =
            top(a).getCurrentActiveWidgets().first { (it as? ClassiCourseBadgeWidget)?.data?.title == title } as ClassiCourseBadgeWidget

    /** The widget's own link, as its row passes it on a tap. */
    fun tap(a: MainActivity, title: String) = badge(a, title).let { it.openLink(it.data.link) }

    /** A real tap on the widget's row in the list. */
    fun click(a: MainActivity, title: String) {
        // The widget's place in the list of active widgets is taken as its adapter position.
        val index = top(a).getCurrentActiveWidgets().indexOf(badge(a, title))
        rows(a).scrollToPosition(index)
        // The view holder exists only once the row has been laid out after the scroll, so the
        // click waits for it.
        TestSupport.waitUntil(what = "row $index") { rows(a).findViewHolderForAdapterPosition(index) != null }
        rows(a).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /**
     * Depth-first search. It returns v itself when it is a TextView with exactly this text,
     * otherwise the first match among its children in order, and null when nothing matches.
     */
    fun withText(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { withText(g.getChildAt(it), text) }.firstOrNull() }
}
