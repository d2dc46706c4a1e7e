/*
 * Sends JSON requests to the backend through Volley and turns each reply into a success or failure
 * callback. Public calls such as logins, search, get, post and delete go through performRequest,
 * which adds the default and session arguments, prefixes the shared baseUrl, and enqueues the
 * request on AppController. Replies go to handleSuccess, which checks the "status" field, and
 * errors go to handleErrorMessage, which maps Volley errors to translated messages. Login calls
 * wrap the caller's callback in handleSessionStorage, so session data and base-URL updates are
 * stored before the caller sees the reply. The companion object holds state shared by the whole
 * process (baseUrl, userType, uniqueID) and three lazily created clients that differ in timeout,
 * retries, priority and queue.
 */
package nl.brileto.designtest

import android.os.Build
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.crashlytics.android.answers.CustomEvent
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import java.util.TimeZone
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.support.VolleyFileSend
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.ErrorCodes
import nl.brileto.designtest.utilities.Translations
import nl.brileto.designtest.utilities.Try
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances carry only request settings; every URL, argument and session value comes from the
 * companion object or SessionManager, so all clients share them.
 */
class RestClient {
    /**
     * Callback for raw JSON replies; fail receives Volley errors, StatusCodeException from
     * handleSuccess, or messages built by handleErrorMessage.
     */
    interface ResponseCallback {
        fun success(response: JSONObject)
        fun fail(error: Exception)
    }

    /**
     * Used by searchWithQuery, whose reply is already wrapped in a Page.
     */
    interface ResponsePageCallback {
        fun success(response: Page)
        fun fail(error: Exception)
    }

    /**
     * Used by getplain, which passes the response body through unparsed as a String.
     */
    interface ResponseStringCallback {
        fun success(response: String)
        fun fail(error: Exception)
    }


    /**
     * Milliseconds, given as the initial timeout to DefaultRetryPolicy in performRequest together
     * with connectionRetries and a backoff multiplier of 1.0, so Volley doubles the timeout on
     * each retry: 20000 with 2 retries allows attempts of 20 s, 40 s and 80 s.
     */
    var connectionTimeout: Int = 20000
    var connectionRetries: Int = 2
    /**
     * Read only by handleErrorMessage to label analytics events; the companion factories always
     * set it, so it must be assigned before any error is handled.
     */
    private lateinit var name: String
    /**
     * When true, performRequest and getplain queue through AppController.enqueueCacheRequest under
     * the tag "cache" instead of enqueueRequest.
     */
    var isCacheRequest: Boolean = false
    /**
     * Returned by CustomJsonObjectRequest.getPriority, so Volley's queue orders this client's
     * requests by it.
     */
    var priority = Request.Priority.NORMAL

    /**
     * Pending requests under the "search" tag are cancelled before this one is queued under that
     * same tag. The reply's "page" object becomes a Page, and when parent is a BaseNodePage with
     * at least one result, the nodes of the first section are stored as its linkContent.
     */
    fun searchWithQuery(url: String, query: String, parent: Node?, callback: ResponsePageCallback) {
        val data = FormData()
        data.put("q", query)
        AppController.instance?.cancelPendingRequests("search")
        performRequest(Request.Method.GET, url, data, object : ResponseCallback {
            override fun fail(error: Exception) {
                callback.fail(error)
            }

            override fun success(response: JSONObject) {
                val pageData = response.getJSONObject("page")
                val page = Page(pageData, parent)
                (parent as? BaseNodePage)?.let {
                    if (page.numberOfResults > 0) {
                        it.linkContent = page.sections[0].nodes
                    }
                }
                callback.success(page)
            }
        }, "search")
    }

    /**
     * Wraps a callback so that session and base-URL side effects run first. Failures pass through
     * unchanged.
     */
    private fun handleSessionStorage(callback: ResponseCallback) = object : ResponseCallback {
        override fun fail(error: Exception) {
            callback.fail(error)
        }

        override fun success(response: JSONObject) {
            if (response.has("session")) {
                val session = response.getJSONObject("session")
                SessionManager.getInstance().handleSessionObject(session)
            }
            if (response.has("update_base_url")) {
                // Assigning the companion baseUrl makes every later request from any client use
                // the new host; SessionManager is also told so it can keep the override.
                baseUrl = response.getString("update_base_url")
                SessionManager.getInstance().updateOverrideBaseUrl(response.getString("update_base_url"))
            }
            // Runs last, so the caller already sees the stored session and the new base URL.
            callback.success(response)

        }
    }

    //region Login actions
    fun loginWithGuest(callback: ResponseCallback, url: String = "v3/view/authenticate", appId: String = "") {
        // The form holds only the login type; defaultArguments and the session parameters are
        // merged in later by performRequest.
        val data = FormData()
        data.put("logintype", "guest")

        // The analytics event is logged before the request is sent, so it is recorded whether or
        // not the login succeeds.
        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Guest"))
        post(url, data, handleSessionStorage(callback))
    }


    /**
     * Same as a guest login, plus the app_id field.
     */
    fun customContainerLogin(callback: ResponseCallback, url: String = "v3/view/authenticate", appId: String) {
        val data = FormData()
        data.put("logintype", "guest")
        data.put("app_id", appId)
        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Guest"))
        post(url, data, handleSessionStorage(callback))
    }

    /**
     * Passes the caller's Facebook user id and token to the shared authenticate endpoint.
     */
    fun loginWithFacebook(userid: String, authToken: String, callback: ResponseCallback) {
        val data = FormData()
        data.put("userid", userid)
        data.put("authtoken", authToken)
        data.put("logintype", "facebook")
        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Facebook"))
        post("v3/view/authenticate", data, handleSessionStorage(callback))
    }

    /**
     * The postal code is sent as the username with login type "citizen".
     */
    fun loginWithGemeente(postalcode: String, callback: ResponseCallback) {
        val data = FormData()
        data.put("username", postalcode)
        data.put("logintype", "citizen")
        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Gemeente"))
        post("v3/view/authenticate", data, handleSessionStorage(callback))
    }

    /**
     * The scanned QR text is sent as "qr" with login type "qr".
     */
    fun loginQr(qrCode: String, callback: ResponseCallback) {
        val data = FormData()
        data.put("qr", qrCode)
        data.put("logintype", "qr")
        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "QR"))
        post("v3/view/authenticate", data, handleSessionStorage(callback))
    }

    /**
     * Extra params are added to the login form data.
     */
    fun loginWithCredentials(username: String, password: String, callback: ResponseCallback, extraParams: FormData = FormData()) {
        val data = FormData()
        data.put("username", username)
        data.put("password", password)
        data.put("logintype", "user")

        // The extra parameters are added after the fixed fields.
        data.putAll(extraParams)

        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Credentials"))

        post("v3/view/authenticate", data, handleSessionStorage(callback))
    }

    /**
     * Re-authenticates with whatever SessionManager already holds. If SessionManager has a stored
     * environment URL, it replaces baseUrl first; otherwise the current baseUrl stays. The given
     * parameters may be empty, because session values arrive through defaultArguments.
     */
    fun loginWithCurrentSession(callback: ResponseCallback, parameters: FormData = FormData()) {
        SessionManager.getInstance().getEnvironmentUrl()?.let {
            baseUrl = it
        }

        AlmaLog.event(CustomEvent("Login action").putCustomAttribute("Login type", "Existing Session"))
        post("v3/view/authenticate", parameters, handleSessionStorage(callback))
    }
    //endregion

    //region Connectiontypes
    companion object {
        /**
         * Prefix that performRequest and getplain join directly to the path with no separator.
         * Paths such as "v3/view/authenticate" start without a slash, so the prefix has to supply
         * one.
         */
        var baseUrl: String? = null
        var containerUrl: String? = null
        /**
         * Sent as "usertype" in every defaultArguments call.
         */
        var userType = "client"
        /**
         * Sent as "uuid" in every defaultArguments call.
         */
        var uniqueID: String = ""
        var debugInfo = false

        /**
         * Each of the three is created by its getter on first use and then reused.
         */
        private var default_connection: RestClient? = null
        private var background_connection: RestClient? = null
        private var reliable_connection: RestClient? = null

        /**
         * General client: 20 s timeout, 2 retries, normal priority, normal queue.
         */
        fun getDefaultConnection(): RestClient {
            if (default_connection == null) {
                default_connection = RestClient().apply {
                    connectionTimeout = 20000
                    name = "default"
                    connectionRetries = 2
                    priority = Request.Priority.NORMAL
                }
            }
            return default_connection!!
        }

        /**
         * Client for prefetching: 1 retry, low priority, and isCacheRequest set, so its requests
         * go to the cache queue.
         */
        fun getBackgroundConnection(): RestClient {
            if (background_connection == null) {
                background_connection = RestClient().apply {
                    connectionTimeout = 20000
                    connectionRetries = 1
                    name = "background"
                    isCacheRequest = true
                    priority = Request.Priority.LOW
                }
            }
            return background_connection!!
        }

        /**
         * Client for important calls: 30 s timeout and 5 retries, so with Volley's doubling the
         * wait grows from 30 s up to 960 s on the last attempt.
         */
        fun getReliableConnection(): RestClient {
            if (reliable_connection == null) {
                reliable_connection = RestClient().apply {
                    connectionTimeout = 30000
                    connectionRetries = 5
                    name = "reliable"
                    priority = Request.Priority.NORMAL
                }
            }
            return reliable_connection!!
        }

        //endregion

        data class StartupResponse(
                val autoLoginAsGuest: Boolean,
                val registrationAvailable: Boolean,
                val qrFastLoginText: String,
                val qrLoginText: String,
                val autoOpenQr: Boolean,
                val showQr: Boolean,
                val topbarColor: AppColor? = null)

        /**
         * Fetches startup flags with a GET to base_url + "/v3/view/startup/" and publishes them as
         * a sticky EventBus event. If none has been posted yet, a default StartupResponse is
         * posted first, so subscribers have values before the network replies. On error, result
         * gets the current sticky event, which is at least that default. topbarColor is never
         * filled from the reply.
         */
        fun statupRequest(baseUrl: String? = null, result: (StartupResponse) -> Unit = {}) {
            val base_url = (baseUrl ?: RestClient.baseUrl)
            var url_loc = "$base_url/v3/view/startup/"
            val lastStartup = EventBus.getDefault().getStickyEvent(StartupResponse::class.java)
            if (lastStartup == null) {
                EventBus.getDefault().postSticky(StartupResponse(false, true, "Qr Login", "Scan the QR you have received by e-mail or on your badge to login", false, false))
            }
            var data = defaultArguments()
            val argumentString = queryStringFromHashmap(data)

            // In test builds the request is also logged as a curl line and mirrored to the debug
            // endpoint; the real request is sent either way.
            if(AppController.is_test_app){
                doProxyRequest("GET", url_loc, data)
            }

            val fullurl = "$url_loc?$argumentString"
            AlmaLog.d("Request startup url $fullurl")
            val com_req = JsonObjectRequest(Request.Method.GET, fullurl, null, Response.Listener<JSONObject> { response ->
                val startupResponse = StartupResponse(
                        response.optBoolean("auto_login_guest", false),
                        response.optBoolean("registration_available", true),
                        response.optString("qr_fast_login_text", "Qr Login"),
                        response.optString("qr_login_text", "Scan the QR you have received by e-mail or on your badge to login"),
                        response.optBoolean("auto_open_qr", false),
                        response.optBoolean("show_qr", false))
                // lastStartup was read before the default was posted, so on a first run it is
                // null, the comparison is unequal, and the reply replaces the default. Later runs
                // only re-post when a field changed, using data class equality.
                if (startupResponse != lastStartup) {
                    EventBus.getDefault().postSticky(startupResponse)
                }
                result(startupResponse)
            }, Response.ErrorListener { error ->
                AlmaLog.d(error)
                result(EventBus.getDefault().getStickyEvent(StartupResponse::class.java))
            })
            // Queued under the "fast" tag with Volley's default retry policy, not the timeout and
            // retries of any RestClient instance.
            AppController.instance?.enqueueRequest(com_req, "fast")
        }

        /**
         * Sends the given arguments as a query string in a GET to baseUrl + "GCM_STORE/", with no
         * default arguments added. The reply or the VolleyError is wrapped in Try. Like
         * statupRequest, it posts a default StartupResponse if no sticky event exists yet.
         */
        @Throws(UnsupportedEncodingException::class)
        fun containerGCMRequest(baseUrl: String? = null, arguments: FormData, result: (Try<JSONObject>) -> Unit = {}) {
            val base_url = (baseUrl ?: RestClient.baseUrl)
            var url_loc = "${base_url}GCM_STORE/"

            val lastStartup = EventBus.getDefault().getStickyEvent(StartupResponse::class.java)
            if (lastStartup == null) {
                EventBus.getDefault().postSticky(StartupResponse(false, true, "Qr Login", "Scan the QR you have received by e-mail or on your badge to login", false, false))
            }
            val argumentString = queryStringFromHashmap(arguments)

            if(AppController.is_test_app){
                doProxyRequest("GET", url_loc, arguments)
            }

            val fullurl = "$url_loc?$argumentString"
            AlmaLog.d("FCM send token $fullurl")
            val com_req = JsonObjectRequest(Request.Method.GET, fullurl, null, Response.Listener<JSONObject> { response ->
                result(Try.Success(response))
            }, Response.ErrorListener { error ->
                result(Try.Failure(error))
            })
            AppController.instance?.enqueueRequest(com_req, "fast")
        }

        /**
         * Rebuilt on every call, so locale, timezone, 12/24-hour format, user type and session
         * values always reflect the current state.
         */
        fun defaultArguments(): FormData {
            return FormData().apply {
                // Keeps only the first three dot-separated parts of the version literal, prefixed
                // with "android-".
                put("version", "android-${"9.7.10".split(".").subList(0, 3).joinToString(".")}")
                put("os-version", Build.VERSION.RELEASE)
                put("lang", Locale.getDefault().toString())
                put("usertype", userType)
                put("uuid", uniqueID)
                put("h", if (AppController.is24HourFormat) "24" else "12" )
                put("timezone", TimeZone.getDefault().id)

                // Add session vars
                putAll(SessionManager.getInstance().getFormDataParams())
            }
        }

        /**
         * Joins the entries as name=value pairs with "&". Values are URL-encoded as UTF-8 and
         * names are appended as they are. Example: q="a b" and lang="nl_NL" give
         * "q=a+b&lang=nl_NL". An empty FormData gives "", so callers produce URLs ending in "?".
         */
        @Throws(UnsupportedEncodingException::class)
        fun queryStringFromHashmap(params: FormData): String {
            val result = StringBuilder()
            for (entry in params.toList()) {
                val encodedValue = URLEncoder.encode(entry.value, Charset.forName("UTF-8").name())
                if (result.isNotEmpty()) {
                    result.append("&")
                }

                result.append(entry.name)
                result.append("=")
                result.append(encodedValue)
            }
            return result.toString()
        }

        // Logs the request as a curl line and mirrors it to the debug checksystem
        private fun doProxyRequest(methodName:String, queryString:String, parameters:FormData){
            //Curl testline:
            AlmaLog.i("Testing curl request:")
            // A GET is printed as a curl line for the full URL; other methods print the encoded
            // parameters as --data.
            val parameterQuery = RestClient.queryStringFromHashmap(parameters)
            if(methodName == "GET"){
                AlmaLog.i("\"curl '${queryString}' | jq '.'\"")
            }else{
                AlmaLog.i("\"curl -L -s -X $methodName --data '${parameterQuery}'  '${queryString}' | jq '.'\"")
            }

            // On a background thread, builds a form with the method, URL, tag and uuid, then adds
            // every request parameter. Parameters put later replace fixed keys of the same name,
            // and "uuid" falls back to "unknown".
            doAsync {
                val map = HashMap<String, String>()
                map.put("request_test_type", methodName)
                map.put("request_test_checksystem", queryString)
                map.put("identifier",  AppController.unique_tag)
                map.put("uuid",  parameters["uuid"] ?: "unknown")

                for(item in parameters.toList()){
                    map.put(item.name, item.value)
                }

                // Any reply other than "OK" is logged; errors are only printed.
                var proxyQueryStringSend = "https://proxy.example/checksystem/debug/insert/"
                val com_req = object : com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, proxyQueryStringSend,
                        com.android.volley.Response.Listener<String> { response ->

                            if(response != "OK"){
                                AlmaLog.d("THE PROXY DID NOT GET `OK` BACK!!!\n values:\n")
                                AlmaLog.d(response)

                            }
                        },
                        com.android.volley.Response.ErrorListener { error ->
                            error.printStackTrace()
                        }) {

                    // Overriding getParams makes Volley form-encode this map as the POST body.
                    override fun getParams(): MutableMap<String, String> {
                        return map
                    }

                    override fun getHeaders(): MutableMap<String, String> {

                        var headers = HashMap<String, String>()
                        headers.put("Content-Type", "application/x-www-form-urlencoded")
                        return headers
                    }
                }

                // A missing AppController means the mirror request is dropped and only an error is
                // logged.
                try {
                    AppController.instance?.let {
                        it.enqueueRequest(com_req)
                    }
                    if(AppController.instance == null){
                        AlmaLog.e(Exception("Debug send no Appcontroller instance"))
                    }
                }catch (npe: NullPointerException) {
                    AlmaLog.e(npe)
                }
            }
        }
    }

    /**
     * If the server sent a body, it is parsed as JSON, and its "message" (or the default text)
     * becomes the failure. A body that is not JSON fails with the default text plus ErrorCodes(2).
     * With no body, the error class is reported to analytics and the failure is the default text
     * plus ErrorCodes(1). Example: a reply of {"message":"Wrong password"} fails with "Wrong
     * password".
     */
    private fun handleErrorMessage(callback: ResponseCallback, error: VolleyError, default_err_msg: String){
        if (error.networkResponse?.data != null) {
            try {
                val jsonObject = JSONObject(error.networkResponse.data.toString(Charsets.UTF_8))
                val message = jsonObject.optString("message", default_err_msg)

                AlmaLog.event(CustomEvent("Error message").putCustomAttribute("Error type", message))
                callback.fail(Exception(message))

                AlmaLog.client_error(error)
            } catch (e: JSONException) {
                AlmaLog.d("Could not create JSON from the return data")
                AlmaLog.d("FAILED REQUEST DATA:")
                AlmaLog.d(try { error.networkResponse.data.toString(Charsets.UTF_8) } catch(e:Exception){ "Unknown data"})
                AlmaLog.event(CustomEvent("Login error").putCustomAttribute("Error type", "MALFORMED_JSON $name"))

                val result = "$default_err_msg ${ErrorCodes(2)}"
                callback.fail(Exception(result))
                AlmaLog.e(e)
            }
        } else {
            //region Unknown message
            val errorType = when (error) {
                is NoConnectionError -> "No connection"
                is NetworkError -> "Network error"
                is TimeoutError -> "Timeout"
                is UnknownHostException -> "Unknown host"
                is ServerError -> "Server Error"
                is AuthFailureError -> "AuthFailureError"
                is ParseError -> "Parse Error"
                else -> "NO_DATA"
            }
            // The analytics attribute holds at most the first 98 characters of the error message,
            // or "NO ERROR MESSAGE" when there is none.
            AlmaLog.event(CustomEvent("Connection error").putCustomAttribute("Error type", "$errorType $name").putCustomAttribute("Error message", error.message?.length?.let { if(it > 98) error.message?.substring(0, 98) else error.message } ?: "NO ERROR MESSAGE"))

            val result = "$default_err_msg ${ErrorCodes(1)}"
            callback.fail(Exception(result))
            // Parse errors are logged at error level; other errors only at debug level.
            when (error) {
                is ParseError -> AlmaLog.e(error)
                else -> AlmaLog.d(error)
            }
            //endregion
        }
    }

    //region Call functions
    fun getNoContent(link: Link, arguments: FormData, callback: ResponseCallback) {
        // Always fetches over the network, ignoring any linkContent already cached on the link.
        performRequest(Request.Method.GET, link.url, arguments, callback, "default")
    }

    /**
     * Both branches end in a network GET for link.url, because get only returns early when
     * linkContent is non-null, and here that case goes to getNoContent.
     */
    fun getAndUpdate(link: Link, arguments: FormData, callback: ResponseCallback) {
        if (link.linkContent != null) {
            getNoContent(link, arguments, callback)
        } else {
            get(link, arguments, callback)
        }
    }

    /**
     * Cached linkContent is returned at once, on the caller's thread, with no request and no
     * status check.
     */
    fun get(link: Link, arguments: FormData, callback: ResponseCallback) {
        val content = link.linkContent
        if (content != null) {
            callback.success(content)
        } else {
            performRequest(Request.Method.GET, link.url, arguments, callback, "default")
        }
    }


    // Like get, but hands the response to the callback as a plain string
    @Throws(UnsupportedEncodingException::class)
    fun getplain(link: Link, arguments: FormData, callback: RestClient.ResponseStringCallback) {
        val content = link.linkContent
        if (content != null) {
            callback.success(content.toString())

        } else {
            // The defaults are merged into the caller's FormData, so that object is changed by
            // this call.
            arguments.putAll(defaultArguments())
            var url_loc = "${baseUrl}${link.url}?${queryStringFromHashmap(arguments)}"

            //Plain request
            val com_req = StringRequest(Request.Method.GET, url_loc, Response.Listener<String> { response ->
                callback.success(response)
            }, Response.ErrorListener { error ->
                callback.fail(error)
            })

            try{

                // Both queues get the tag "cache"; isCacheRequest only chooses enqueueCacheRequest
                // over enqueueRequest.
                AppController.instance?.let {
                    if(!isCacheRequest){
                        it.enqueueRequest(com_req, "cache")
                    }else{
                        it.enqueueCacheRequest(com_req, "cache")
                    }
                }
                // With no AppController, the request is never sent and the callback is never
                // called; only an error is logged.
                if (AppController.instance == null) {
                    AlmaLog.e(Exception("AppController instance is not available anymore?"))
                }

            }catch (npe: NullPointerException) {
                AlmaLog.e(npe)
                callback.fail(Exception(Translations.app_error_no_connection))
            }

        }




    }

    /**
     * Same as get(link) but for a raw path, with no cached-content shortcut.
     */
    fun get(path: String, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.GET, path, arguments, callback, "default")
    }

    /**
     * Passing false makes handleSuccess run inside parseNetworkResponse on Volley's worker thread,
     * so the callback is called off the main thread.
     */
    fun getNoStatus(path: String, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.GET, path, arguments, callback, "default", false)
    }

    /**
     * As with GET, all arguments go in the query string, because only POST gets a body.
     */
    fun delete(path: Link, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.DELETE, path.url, arguments, callback, "default")
    }

    /**
     * A POST whose reply also goes through handleSessionStorage, like the login calls.
     */
    fun postWithSession(path: Link, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.POST, path.url, arguments, handleSessionStorage(callback), "default")
    }

    fun post(path: Link, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.POST, path.url, arguments, callback, "default")
    }

    fun post(path: String, arguments: FormData, callback: ResponseCallback) {
        performRequest(Request.Method.POST, path, arguments, callback, "default")
    }

    /**
     * Uploads a file as multipart to url, used as given with no baseUrl prefix, with
     * defaultArguments as form fields. The reply is converted to JSONObject and given to success
     * without a status check. progress_call receives the bytes transferred and a progress value.
     */
    fun doFileUploadRequest(url:String, filename :String, file:File, callback: ResponseCallback, progress_call: (filesize: Long, progress: Int) -> Unit){

        // Adapts the Kotlin lambda to the listener interface of VolleyFileSend.
        class Progress(private val progressCall: (Long, Int) -> Unit) : VolleyFileSend.MultipartProgressListener {
            override fun transferred(transfered: Long, progress: Int) {
                progressCall(transfered, progress)
            }
        }

        // Uses Volley's default timeout and retries, not this client's settings.
        var policy = DefaultRetryPolicy()
        var req = VolleyFileSend(url, Response.ErrorListener { error ->
            callback.fail(error)
        }, Response.Listener { response ->
            callback.success(JSONObject(response.toString()))
        }, file ,file.length(), null, defaultArguments().toMap(), filename, Progress(progress_call))
        req.retryPolicy = policy
        req.tag = "Postrequest"

        if(AppController.is_test_app){
            //Test_proxy
            var test_data = defaultArguments()
            test_data.put(filename, file.absoluteFile.toString())
            doProxyRequest("FILE", url, test_data)
        }

        // Unlike the other send paths, this one requires AppController.instance to exist.
        AppController.instance!!.enqueueRequest(req)


    }

    /**
     * Common send path. The caller's parameters are mutated with the defaults. For POST, the URL
     * carries only the defaults and the body holds every parameter. For GET and DELETE, everything
     * goes in the query string and the body is empty. Example: post("v3/view/authenticate",
     * {logintype=guest}) goes to baseUrl + "v3/view/authenticate?version=…" with a body of
     * logintype=guest plus the defaults.
     */
    private fun performRequest(method: Int, path: String, parameters: FormData, callback: ResponseCallback, tag_queue:String, runOnTheMainThread: Boolean = true) {
        val base_url = baseUrl

        try {
            parameters.putAll(defaultArguments())


            val url_loc: String
            val postData: String = if (method == Request.Method.POST) {
                // defaultArguments is built again here, so the URL and the body each get their own
                // fresh copy of the same values.
                url_loc = "$base_url$path?${queryStringFromHashmap(defaultArguments())}"
                queryStringFromHashmap(parameters)
            } else {
                url_loc = "$base_url$path?${queryStringFromHashmap(parameters)}"
                ""
            }
            val method_name = when (method) {
                Request.Method.DELETE -> "DELETE"
                Request.Method.POST -> "POST"
                Request.Method.GET -> "GET"
                else -> "UNKNOWN"

            }
            if(AppController.is_test_app){
                doProxyRequest(method_name , url_loc, parameters)

            }


            // Passes a null JSON body to JsonObjectRequest and overrides getBody, so the request
            // sends form-encoded postData in paramsEncoding (UTF-8 by Volley's default) instead of
            // JSON.
            class CustomJsonObjectRequest(
                    private val runOnTheMainThreadFlag: Boolean,
                    private val callbackRef: ResponseCallback,
                    method: Int,
                    url_loc: String,
                    private val postData: String,
                    listener: Response.Listener<JSONObject>,
                    errlistener: Response.ErrorListener,
                    val custom_priority: Request.Priority) : JsonObjectRequest(
                    method, url_loc, null, listener, errlistener ) {
                override fun getBodyContentType(): String {
                    return "application/x-www-form-urlencoded; charset=$paramsEncoding"

                }
                override fun getBody(): ByteArray = postData.toByteArray(charset(paramsEncoding))
                override fun getPriority(): Priority {
                    return custom_priority
                }
                /**
                 * Volley calls this on its worker thread; when the main-thread flag is off, the
                 * status check and callback happen here, and the main-thread listener does
                 * nothing.
                 */
                override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
                    val json =  super.parseNetworkResponse(response)
                    val data = json.result
                    if (!runOnTheMainThreadFlag) {
                        data?.let { handleSuccess(it, callbackRef) }
                    }
                    return json
                }

            }
            // When the main-thread flag is set, Volley delivers the parsed JSON here on the main
            // thread and handleSuccess runs then.
            val com_req = CustomJsonObjectRequest(runOnTheMainThread, callback, method, url_loc, postData, Response.Listener<JSONObject> { response_json ->
                if (runOnTheMainThread) {
                    handleSuccess(response_json, callback)
                }
            }, Response.ErrorListener { error ->
                // DETERMINE ERROR TO SHOW THE USER HERE
                when (error) {
                    is com.android.volley.NoConnectionError, is com.android.volley.NetworkError, is com.android.volley.TimeoutError, is java.net.UnknownHostException -> {
                        // Connection problems all share the no-connection text as the default
                        // message.
                        handleErrorMessage(callback, error, Translations.app_error_no_connection)
                    }
                    is com.android.volley.ServerError -> {
                        handleErrorMessage(callback, error, Translations.app_error_server)
                    }
                    is com.android.volley.AuthFailureError -> {
                        handleErrorMessage(callback, error, Translations.app_error_authenticate)
                    }
                    is org.json.JSONException -> {
                        AlmaLog.event(CustomEvent("Connection error").putCustomAttribute("Error type", error.javaClass.name))
                        AlmaLog.client_error(error)
                        callback.fail(Exception("Data from server is invalid"))
                    }
                    else -> {
                        // Any other error uses the generic unknown-error text as its default
                        // message.
                        val generic_descr = Translations.unknown_error(2)
                        handleErrorMessage(callback, error, generic_descr)
                    }
                }
            }, priority)

            // The timeout and retries are set per client; the multiplier of 1.0 doubles the
            // timeout on each retry.
            com_req.retryPolicy = DefaultRetryPolicy(connectionTimeout, connectionRetries, 1.0f)

            // With no AppController, the request is dropped and only logged, and the callback is
            // never called.
            try {
                AppController.instance?.let {
                        if(!isCacheRequest){
                            it.enqueueRequest(com_req, tag_queue)
                        }else{
                            it.enqueueCacheRequest(com_req, "cache")
                        }
                }
                if(AppController.instance == null){
                    AlmaLog.e(Exception("AppController instance is not available anymore?"))
                }
            }catch (npe: NullPointerException) {
                AlmaLog.e(npe)
                callback.fail(Exception(Translations.app_error_no_connection))
            }

        } catch (e: java.io.UnsupportedEncodingException) {
            // Raised by URL encoding while the query strings are built; the request is not sent.
            AlmaLog.e(e)
            callback.fail(e)
        }
    }
    //endregion



    private fun handleSuccess(jsonResponse: JSONObject, callback: ResponseCallback) {
        // Status 1 means success. Statuses 2, 3 and 4 fail with StatusCodeException, and any other
        // number fails with UnknownStatusCodeException, each using the server "message" or a
        // translated default. Example: {"status":3,"message":"Expired"} fails with
        // StatusCodeException("Expired"). A missing or non-integer status throws JSONException,
        // which is passed to fail.
        try {
            when (jsonResponse.getInt("status")) {
                1 -> {
                    callback.success(jsonResponse)
                }

                2, 3, 4 -> {
                    val descr = jsonResponse.optString("message", Translations.app_error_wrong_error_code)
                    callback.fail(StatusCodeException(descr))
                }

                else -> {
                    val descr = jsonResponse.optString("message", Translations.unknown_error(1))
                    callback.fail(UnknownStatusCodeException(descr))
                }
            }
        } catch (e: JSONException) {
            callback.fail(e)
            AlmaLog.e(e)
        }
    }

    /**
     * Open so that catching StatusCodeException also catches UnknownStatusCodeException.
     */
    open class StatusCodeException(error: String) : Exception(error)

    class UnknownStatusCodeException(error: String) : StatusCodeException(error)

}
