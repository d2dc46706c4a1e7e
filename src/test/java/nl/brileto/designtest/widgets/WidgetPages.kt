/*
 * Shared helpers for widget tests against the local backend. open logs in and launches
 * MainActivity on a page. shown and frames run the main looper until a bound widget appears, texts
 * and dialogTexts collect what is on screen, and serverPage and serverWidget fetch the stored page
 * to check what a widget submitted. All waits go through TestSupport.waitUntil, so a step that
 * never finishes fails by timeout.
 */
package nl.brileto.designtest.widgets

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.extensions.putAuthenticationResult
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.Async
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Logs in as anna and shows the backend's page <name> in MainActivity, as a push link would. */
object WidgetPages {
    fun open(name: String): MainActivity {
        TestSupport.startBackend()
        // A page cached by an earlier test would be shown first and checked against the server later.
        Async.clearCache()
        var auth: JSONObject? = null
        // The callback fills auth when the login answer arrives; a failure is rethrown from the
        // callback.
        RestClient.getDefaultConnection().loginWithCredentials("anna", "tulip42", object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) { auth = response }
            override fun fail(error: Exception) = throw error
        })
        TestSupport.waitUntil(what = "login") { auth != null }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // The login answer goes in as the intent's authentication result, and open_link names the
        // page, so the activity starts on it.
        intent.putAuthenticationResult(AuthenticationResult(auth!!, null))
        intent.putExtra("open_link", "intern-link:v3/view/page/$name")
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Waits until the top page binds a widget of type T that matches, and returns it. */
    inline fun <reified T : Widget> shown(a: MainActivity, crossinline ok: (T) -> Boolean = { true }): T {
        // Declared outside the lambda so that the match found by the last poll is the one
        // returned.
        var w: T? = null
        TestSupport.waitUntil(what = T::class.java.simpleName) {
            // Each poll first runs 50 ms of main-looper work, so pending loads and binds can
            // happen.
            frames()
            // Only widgets of the top fragment's active page count, and only those with a bound
            // view that pass ok.
            w = a.bigFragmentManager.getCurrentActive()?.getCurrentActiveWidgets()
                    ?.filterIsInstance<T>()?.firstOrNull { it.view != null && ok(it) }
            w != null
        }
        return w!!
    }

    fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Every text shown in the view tree. */
    fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The filter keeps only dialogs still showing.
     */
    fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts of every dialog on screen. */
    fun dialogTexts(): List<String> = dialogs().flatMap { texts(it.window?.decorView) }

    /** The page as the server now has it (to see what was stored). */
    fun serverPage(name: String): JSONObject {
        var page: JSONObject? = null
        // A GET with empty form data; only the page object of the answer is kept.
        RestClient.getDefaultConnection().get(Link.applyString("intern-link:v3/view/page/$name"), FormData(), object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) { page = response.getJSONObject("page") }
            override fun fail(error: Exception) = throw error
        })
        TestSupport.waitUntil(what = "page $name") { page != null }
        return page!!
    }

    /**
     * Flattens the widgets of all groups in order and returns the first whose sid matches. first
     * throws NoSuchElementException when none does.
     */
    fun serverWidget(name: String, sid: String): JSONObject =
            serverPage(name).getJSONArray("groups").let { g ->
                (0 until g.length()).flatMap { i -> g.getJSONObject(i).getJSONArray("widgets").let { w -> (0 until w.length()).map { w.getJSONObject(it) } } }
            }.first { it.optString("sid") == sid }
}
