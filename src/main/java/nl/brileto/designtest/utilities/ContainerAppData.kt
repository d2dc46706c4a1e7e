/*
 * Fetches container data through RestClient's default connection and parses it into App values.
 * Every request goes through callback, which turns the JSON answer into the requested type and
 * reports parse or transport failures to the same Result. One shared instance is reached through
 * getInstance.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.support.FormData
import org.json.JSONException
import org.json.JSONObject

/**
 * The events (apps) of the container: the user's favourites, search, and opening one.
 */
class ContainerAppData {
    data class App(val uniqueName: String, val name: String, val date: String, val startScreenImage: String)

    /** The favourite events with the avatar image and name of the container user. */
    data class FavouriteRequest(val apps: List<App>, val image: String, val name: String)

    interface Result<T> {
        fun success(done: T)
        fun fail(error: Throwable)
    }

    fun getFavourites(result: Result<FavouriteRequest>) {
        RestClient.getDefaultConnection().get("v3/container/favourites", FormData(), callback(result) {
            // A missing image or name becomes an empty string.
            FavouriteRequest(apps(it), it.optString("image", ""), it.optString("name", ""))
        })
    }

    fun search(query: String, result: Result<List<App>>) {
        val data = FormData()
        data.put("q", query)
        RestClient.getDefaultConnection().get("v3/container/search", data, callback(result) { apps(it) })
    }

    private fun apps(json: JSONObject) = json.getJSONObjectArray("apps").map {
        // unique_name is required; a missing one fails the whole list with a JSONException. The
        // other fields default to empty strings.
        App(it.getString("unique_name"), it.optString("name", ""), it.optString("date", ""), it.optString("start_screen_image", ""))
    }

    private fun <T> callback(result: Result<T>, parse: (JSONObject) -> T) = object : RestClient.ResponseCallback {
        override fun success(response: JSONObject) {
            // Only JSONException is caught. Any other exception from parse is neither caught here
            // nor passed to result.
            val parsed = try {
                parse(response)
            } catch (e: JSONException) {
                result.fail(e)
                return
            }
            // success runs outside the try, so an exception thrown by the caller's success is not
            // reported back as fail.
            result.success(parsed)
        }

        override fun fail(error: Exception) {
            result.fail(error)
        }
    }

    companion object {
        private val instance = ContainerAppData()

        fun getInstance() = instance

        /**
         * Logs in to the chosen event with its app id and goes on to MainActivity.
         */
        fun openApp(activity: Activity, app: App) {
            RestClient.getDefaultConnection().customContainerLogin(LoginFunctions.resultCallback(activity), appId = app.uniqueName)
        }
    }
}
