/*
 * Keeps the login session: the app token, the container token and an environment URL are read from
 * and written to PermanentStorage on each call, so the instance holds no copy of them. getInstance
 * hands out one shared object until forgetSessionInstance clears it, after which the next call
 * builds a new one. handleSessionObject takes a server JSON object and sends each key it contains
 * to its own update path, while getFormDataParams turns the stored tokens back into request
 * parameters. forgetSession undoes all of it: storage, the Facebook login, pending requests,
 * caches, the shared instance and chat state.
 */
package nl.brileto.designtest

import android.content.Context.MODE_PRIVATE

import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.login.LoginManager

import nl.brileto.designtest.chat.utilites.ChatBuilder
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.PermanentStorage

import org.json.JSONException
import org.json.JSONObject

class SessionManager() {
    private val permanentStorage = PermanentStorage()

    companion object {
        private var session_manager: SessionManager? = null

        // Builds the instance on the first call and again after forgetSessionInstance, so the !!
        // below is always reached with the field set.
        fun getInstance(): SessionManager {
            if(session_manager == null) {
                session_manager = SessionManager()
            }
            return session_manager!!
        }

        fun forgetSessionInstance() {
            session_manager = null
        }
    }

    fun hasToken(): Boolean {
        return permanentStorage.load().appToken != null
    }

    fun hasContainerToken(): Boolean {
        return permanentStorage.load().containerToken != null
    }

    fun getToken(): String? {
        return permanentStorage.load().appToken
    }

    fun forgetOnlyContainer() {
        permanentStorage.forgetContainer()
    }

    /**
     * Clears the container entry and then calls forget(); unlike forgetSession it leaves
     * RestClient, the Facebook login, caches and the shared instance as they are.
     */
    fun forgetContainerSessionInstance() {
        permanentStorage.forgetContainer()
        permanentStorage.forget()
    }

    fun forgetSession() {
        // Points requests back at the container URL before storage is wiped, so later calls no
        // longer go to an environment URL set by handleSessionObject.
        RestClient.baseUrl = RestClient.containerUrl
        permanentStorage.forget()

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        AppController.instance?.cancelAllPendingRequests()
        AppController.instance?.clearAllCaches()

        // After this, getInstance returns a fresh SessionManager.
        forgetSessionInstance()
        ChatBuilder.forget()

        // Delete playground dev environment info if existing
        clearPlayground()
    }

    private fun clearPlayground() {
        // Delete playground dev environment info if existing
        val prefs = AppController.instance?.getSharedPreferences("PlaygroundEvironmentStorage", MODE_PRIVATE)
        if(prefs != null && prefs.contains("environment")) {
            prefs.edit().remove("environment").apply()
        }
    }

    fun updateSession(token : String?) {
        // A matching token returns early and leaves Crashlytics and storage alone. Null is
        // accepted, so passing null when "abc" is stored saves appToken = null.
        if (token == permanentStorage.load().appToken) {
            return
        }

        Crashlytics.setUserIdentifier(token)

        // Loads again before copy, so only appToken changes and the other fields keep their stored
        // values.
        val session = permanentStorage.load()
        permanentStorage.save(session.copy(appToken = token))
    }

    fun updateOverrideBaseUrl(url : String?) {
        if (url == permanentStorage.load().eventUrl) {
            return
        }

        Crashlytics.setUserIdentifier(url)

        val session = permanentStorage.load()
        permanentStorage.save(session.copy(eventUrl = url))
    }

    /**
     * Private and reached only from handleSessionObject; unlike updateSession it takes a non-null
     * token.
     */
    private fun updateContainerSession(token : String) {
        if (token == permanentStorage.load().containerToken) {
            return
        }

        Crashlytics.setUserIdentifier(token)

        val session = permanentStorage.load()
        permanentStorage.save(session.copy(containerToken = token))
    }

    /**
     * Returns true when any of the three keys holds a value that differs from the snapshot loaded
     * at the start. For example {"token":"x"} with "y" stored calls updateSession and returns
     * true, and {} returns false. A JSONException from getString passes to the caller.
     */
    @Throws(JSONException::class)
    fun handleSessionObject(sessionObject: JSONObject): Boolean {
        val session = permanentStorage.load()
        var didChange = false

        if (sessionObject.has("token")) {
            val appToken = sessionObject.getString("token")
            if (appToken != session.appToken) {
                // Goes through getInstance rather than this, so the write can land in a different
                // instance's PermanentStorage than the one that was read.
                SessionManager.getInstance().updateSession(appToken)
                didChange = true
            }
        }

        if (sessionObject.has("container_token")) {
            val containerToken = sessionObject.getString("container_token")
            if (containerToken != session.containerToken) {
                SessionManager.getInstance().updateContainerSession(containerToken)
                didChange = true
            }
        }

        if (sessionObject.has("environment_url")) {
            val environmentUrl = sessionObject.getString("environment_url")
            if (environmentUrl != session.eventUrl) {
                // Reload so tokens stored above are not overwritten
                permanentStorage.save(permanentStorage.load().copy(eventUrl = environmentUrl))
                // This branch also repoints RestClient at once, while the token branches only
                // write storage.
                RestClient.baseUrl = environmentUrl
                didChange = true
            }
        }
        return didChange
    }

    fun getEnvironmentUrl(): String? = permanentStorage.load().eventUrl

    /**
     * Adds only the keys whose stored value is non-null, so with no session the FormData is empty.
     */
    fun getFormDataParams(): FormData {
        val params = FormData()
        val session = permanentStorage.load()

        if (session.appToken != null) {
            params.put("token", session.appToken)
        }

        if (session.containerToken != null) {
            params.put("container_token", session.containerToken)
        }

        return params
    }
}
