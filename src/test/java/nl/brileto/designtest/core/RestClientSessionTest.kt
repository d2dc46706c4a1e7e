/*
 * Checks RestClient's status-code handling and SessionManager's persistence against the local
 * BackendServer. The first test sends real requests whose answers come through the main looper. It
 * then calls the private handleSuccess directly for statuses the server never sends. The second
 * test stores a session, drops the singleton and checks that the tokens come back from storage and
 * appear in the request arguments.
 */
package nl.brileto.designtest.core

import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.Translations
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestClientSessionTest {

    /**
     * Records whichever callback fires. done turns true on the first success or failure, and fails
     * counts failures so that a double report would show.
     */
    private class Result : RestClient.ResponseCallback {
        var ok: JSONObject? = null
        var error: Exception? = null
        var fails = 0
        override fun success(response: JSONObject) { ok = response }
        override fun fail(error: Exception) { this.error = error; fails++ }
        val done get() = ok != null || error != null
    }

    /**
     * Invokes the private handleSuccess by reflection on the default connection with a parsed
     * answer. The callback runs inside this call, so the Result is complete when it returns.
     */
    private fun direct(json: String): Result {
        val m = RestClient::class.java.getDeclaredMethod("handleSuccess", JSONObject::class.java, RestClient.ResponseCallback::class.java)
        m.isAccessible = true
        return Result().also { m.invoke(RestClient.getDefaultConnection(), JSONObject(json), it) }
    }

    @Test
    fun statusCodesDecideSuccessAndWhichErrorTheUserSees() {
        TestSupport.startBackend()
        // Starts without a token, so the first login is not mixed up with an old session.
        SessionManager.getInstance().forgetSession()

        // A wrong password: the server's message reaches the callback as a known status error.
        val wrong = Result()
        RestClient.getDefaultConnection().loginWithCredentials("anna", "not-it", wrong)
        TestSupport.waitUntil(what = "wrong password answer") { wrong.done }
        assertTrue(wrong.error is RestClient.StatusCodeException)
        // A status the client knows yields a StatusCodeException that is not an
        // UnknownStatusCodeException.
        assertFalse(wrong.error is RestClient.UnknownStatusCodeException)
        assertEquals("The password for 'anna' is wrong", wrong.error!!.message)
        // A refused login stores no token.
        assertFalse(SessionManager.getInstance().hasToken())

        // Status 1 succeeds, and the POST body was read: the session from the answer is stored.
        val right = Result()
        RestClient.getDefaultConnection().loginWithCredentials("anna", "tulip42", right)
        TestSupport.waitUntil(what = "login answer") { right.done }
        assertEquals(1, right.ok!!.getInt("status"))
        // The stored token equals session.token from the answer.
        assertEquals(right.ok!!.getJSONObject("session").getString("token"), SessionManager.getInstance().getToken())

        // Status 3 (ended session) from the server: the server's text again.
        SessionManager.getInstance().updateSession("no-such-token")
        // The token set above is one the server does not know, so resuming the session is refused.
        val ended = Result()
        RestClient.getDefaultConnection().loginWithCurrentSession(ended)
        TestSupport.waitUntil(what = "resume answer") { ended.done }
        assertEquals("Your session has ended, please log in again", ended.error!!.message)

        // An answer that is no JSON (an image) fails once, with the generic text.
        val image = Result()
        RestClient.getDefaultConnection().get("v3/image/plan.png", FormData(), image)
        TestSupport.waitUntil(what = "image answer") { image.done }
        // Exactly one failure: the unreadable answer is reported once, not a second time by
        // another path.
        assertEquals(1, image.fails)
        assertTrue(image.error!!.message!!.startsWith(Translations.unknown_error(2)))

        // Rules without a server case: fallback texts, unknown codes, a missing status.
        assertEquals(Translations.app_error_wrong_error_code, direct("""{"status": 4}""").error!!.message)
        // Status 4 without a message gets the cached wrong-error-code text. An unknown status 9
        // keeps the server's message but is marked UnknownStatusCodeException.
        val unknown = direct("""{"status": 9, "message": "Later"}""").error
        assertTrue(unknown is RestClient.UnknownStatusCodeException)
        assertEquals("Later", unknown!!.message)
        // Status 0 gives the unknown text with code 1.
        assertEquals(Translations.unknown_error(1), direct("""{"status": 0}""").error!!.message)
        // An answer without status makes handleSuccess pass a JSONException to fail.
        assertTrue(direct("""{"message": "x"}""").error is JSONException)
    }

    @Test
    fun sessionIsStoredAcrossInstancesAndForgotten() {
        SessionManager.getInstance().forgetSession()
        val first = SessionManager.getInstance()
        // A new token returns true. The same token again returns false, and the container token
        // stays even though the second object lacks it.
        assertTrue(first.handleSessionObject(JSONObject("""{"token": "t-1", "container_token": "c-1"}""")))
        assertFalse(first.handleSessionObject(JSONObject("""{"token": "t-1"}""")))

        // Dropping the singleton makes getInstance build a new one, so the values checked below
        // must have been kept in storage.
        SessionManager.forgetSessionInstance()
        val second = SessionManager.getInstance()
        assertTrue(second !== first)
        assertEquals("t-1", second.getToken())
        assertTrue(second.hasContainerToken())
        // defaultArguments carries both tokens as request parameters.
        val params = RestClient.defaultArguments()
        assertEquals("t-1", params["token"])
        assertEquals("c-1", params["container_token"])

        // Only the container token goes; the main token stays.
        second.forgetOnlyContainer()
        assertFalse(SessionManager.getInstance().hasContainerToken())
        assertTrue(SessionManager.getInstance().hasToken())

        second.forgetSession()
        assertFalse(SessionManager.getInstance().hasToken())
        // After forgetSession, the form parameters no longer carry a token.
        assertNull(SessionManager.getInstance().getFormDataParams()["token"])
    }
}
