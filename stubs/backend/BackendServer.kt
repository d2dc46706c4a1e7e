// Stands in for the app's backend server, which can't be had: a small HTTP server on localhost (JDK
// com.sun.net.httpserver) that answers the app's RestClient calls. Accounts, codes, the start result and
// the pages come from the JSON files under the classpath folder backend/ (stubs/backend/data); sessions,
// likes, ratings, reactions, tags, notes, submits and uploads are kept in memory and show in later answers.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BackendServer {
    private var server: HttpServer? = null
    private var port = 8765

    /** A logged-in session: the account (null for guests and citizens), a name for what it stores, the event app. */
    private class Session(val user: JSONObject?, val who: String, val appId: String?)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val containerSessions = ConcurrentHashMap<String, JSONObject>()

    /** Kept in the system properties, so every Robolectric sandbox (each has its own class loader) sees the same map. */
    @Suppress("UNCHECKED_CAST")
    private fun <V> shared(name: String) =
            System.getProperties().getOrPut("backend.$name") { ConcurrentHashMap<String, V>() } as ConcurrentHashMap<String, V>

    /** Startup settings that replace those of startup.json (tests may set e.g. "show_qr" to false). */
    val startup: ConcurrentHashMap<String, Any> = shared("startup")

    /** Push tokens stored through GCM_STORE: session or container token -> regid. */
    val gcmTokens: ConcurrentHashMap<String, String> = shared("gcmTokens")

    private val likes = HashMap<String, MutableSet<String>>()
    private val ratings = HashMap<String, MutableMap<String, Double>>()
    private val reactions = HashMap<String, MutableList<JSONObject>>()
    /** Values sent by tags, notes, images, scans and inline submits: "<id>" -> who -> fields. */
    private val submits = HashMap<String, MutableMap<String, JSONObject>>()
    private val counts = HashMap<String, Int>()
    private val uploads = ArrayList<Pair<String, ByteArray>>()

    private val defaultArgs = setOf("version", "os-version", "lang", "usertype", "uuid", "h", "timezone", "token", "container_token")

    @Synchronized
    fun start(port: Int = 8765) {
        if (server != null) return
        this.port = port
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        listOf(sessions, containerSessions, gcmTokens, startup).forEach { it.clear() }
        listOf(likes, ratings, reactions, submits, counts).forEach { it.clear() }
        uploads.clear()
    }

    private fun handle(ex: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val bytes = try {
            val q = HashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, q)
            val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val body = ex.requestBody.readBytes()
            var file: Pair<String, ByteArray>? = null
            if (contentType.startsWith("multipart/form-data")) {
                file = parseMultipart(body, contentType.substringAfter("boundary=").substringBefore(';').trim().trim('"'), q)
            } else {
                parseForm(String(body, Charsets.UTF_8), q)
            }
            // From the raw request text: URI would read the "v3" of "//v3/..." as a host name.
            val path = ex.requestURI.toString().substringBefore('?').split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            when (val answer = synchronized(this) { route(path, q, file) }) {
                is Pair<*, *> -> { type = answer.first as String; answer.second as ByteArray }
                else -> answer.toString().toByteArray()
            }
        } catch (e: Exception) {
            fail(4, "Server error: $e").toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            into[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    /** Reads the fields into [into] and returns the file part (file name and bytes), if any. */
    private fun parseMultipart(body: ByteArray, boundary: String, into: MutableMap<String, String>): Pair<String, ByteArray>? {
        var file: Pair<String, ByteArray>? = null
        // ISO-8859-1 maps every byte to one char, so the file bytes come back unchanged.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) file = fileName to content else into[name] = String(content, Charsets.UTF_8)
        }
        return file
    }

    private fun route(p0: List<String>, q: Map<String, String>, file: Pair<String, ByteArray>?): Any {
        // A playground environment is reached as <environment>/server/...; it must be a known one.
        var p = p0
        if (p.size > 1 && p[1] == "server") {
            if (!data("accounts.json").getJSONArray("environments").toString().contains("\"${p[0]}\"")) {
                return fail(2, "Unknown environment ${p[0]}")
            }
            p = p.drop(2)
        }
        val path = p.joinToString("/")
        when {
            path == "v3/view/authenticate" -> return authenticate(q)
            path == "v3/view/startup" -> return data("startup.json").apply { startup.forEach { (k, v) -> put(k, v) } }.put("status", 1)
            path == "GCM_STORE" -> return storePushToken(q)
            path.startsWith("v3/container/") -> return container(p.last(), q)
            path.startsWith("v3/file/") ->
                return uploads.getOrNull((p.last().toIntOrNull() ?: 0) - 1)?.let { fileType(it.first) to it.second }
                        ?: fail(2, "No such file")
            // Images of the data (e.g. the floor plan), named in page files as "{server}v3/image/<name>".
            path.startsWith("v3/image/") -> return dataBytesOrNull("images/${p.last()}")?.let { fileType(p.last()) to it } ?: fail(2, "No such file")
        }
        val s = sessions[q["token"] ?: ""] ?: return fail(3, "Your session has ended, please log in again")
        val id = p.getOrElse(2) { "" }
        return when {
            path == "v3/view/openapp" -> openApp(s)
            p.size == 4 && p[1] == "view" && p[2] == "page" -> page(p[3], q["q"], s)
            p.size == 3 && p[1] == "page" -> page(p[2], q["q"], s)
            // The link intern-action:testloop asks for its own url.
            path == "testloop" -> page("testloop", null, s)
            p.size == 3 && p[1] == "like" -> like(id, q, s)
            p.size == 3 && p[1] == "rate" -> rate(id, q, s)
            p.size == 3 && p[1] == "react" -> react(id, q, s)
            p.size == 3 && p[1] == "submit" -> submit(id, fields(q), s)
            p.size >= 2 && p[1] == "upload" -> upload(file)
            p.size == 3 && p[1] == "calendar" -> calendar(id, q["week"]?.toIntOrNull() ?: 0)
            else -> fail(2, "Unknown call $path")
        }
    }

    private fun fail(status: Int, message: String) = JSONObject().put("status", status).put("message", message)

    private fun ok() = JSONObject().put("status", 1)

    /** A fresh copy of a data file, or null when there is none. */
    private fun dataOrNull(name: String): JSONObject? = dataStringOrNull(name)?.let { JSONObject(it) }

    private fun data(name: String) = dataOrNull(name) ?: throw IllegalStateException("missing data file $name")

    private fun find(list: JSONArray, key: String, value: String?): JSONObject? =
            (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { value != null && it.optString(key).equals(value.trim(), true) }

    /** The fields a caller sent itself, without the arguments RestClient adds to every call. */
    private fun fields(q: Map<String, String>) = JSONObject(q.filterKeys { it !in defaultArgs })

    //region Login
    private fun authenticate(q: Map<String, String>): JSONObject {
        val accounts = data("accounts.json")
        val users = accounts.getJSONArray("users")
        var user: JSONObject? = null
        var who: String
        when (q["logintype"]) {
            "user" -> {
                user = find(users, "username", q["username"]) ?: return fail(2, "There is no account named '${q["username"]}'")
                if (user.getString("password") != q["password"]) return fail(2, "The password for '${q["username"]}' is wrong")
                who = user.getString("username")
            }
            "citizen" -> {
                val code = (q["username"] ?: "").replace(" ", "").uppercase()
                val area = find(accounts.getJSONArray("postal_codes"), "code", code)
                        ?: return fail(2, "Postal code '${q["username"]}' is not in a participating municipality")
                who = "citizen:$code:${area.getString("municipality")}"
            }
            "qr" -> {
                val code = find(accounts.getJSONArray("qr_codes"), "code", q["qr"]) ?: return fail(2, "This QR code is not valid")
                user = find(users, "username", code.getString("user"))
                who = code.getString("user")
            }
            "facebook" -> {
                val fb = find(accounts.getJSONArray("facebook"), "userid", q["userid"])
                if (fb == null || fb.getString("authtoken") != q["authtoken"]) return fail(2, "Facebook sign-in was not accepted")
                user = find(users, "username", fb.getString("user"))
                who = fb.getString("user")
            }
            "guest" -> {
                // An event opened from the container (app_id) keeps the container's account.
                user = if (q["app_id"].isNullOrEmpty()) null else containerSessions[q["container_token"] ?: ""]
                who = user?.getString("username") ?: "guest:" + UUID.randomUUID()
            }
            else -> {
                val token = q["token"] ?: ""
                // Sessions made by a login, or the long-lived ones listed in accounts.json.
                val s = sessions[token] ?: find(accounts.getJSONArray("session_tokens"), "token", token)?.let { t ->
                    Session(find(users, "username", t.getString("user")), t.getString("user"), null).also { sessions[token] = it }
                } ?: return fail(3, "Your session has ended, please log in again")
                return startResult(s).put("session", JSONObject().put("token", token))
            }
        }
        val appId = q["app_id"]?.takeIf { it.isNotEmpty() }
        if (appId != null && find(data("apps.json").getJSONArray("apps"), "unique_name", appId) == null) {
            return fail(2, "There is no event '$appId'")
        }
        val token = UUID.randomUUID().toString()
        val s = Session(user, who, appId)
        sessions[token] = s
        val session = JSONObject().put("token", token)
        if (q["logintype"] == "user") {
            val containerToken = UUID.randomUUID().toString()
            containerSessions[containerToken] = user!!
            session.put("container_token", containerToken)
        }
        return startResult(s).put("session", session)
    }

    /** The start result from start.json: an event's own overrides, the user's name, no account tabs for guests. */
    private fun startResult(s: Session): JSONObject {
        val start = JSONObject(dataString("start.json"))
        s.appId?.let { id ->
            val app = find(data("apps.json").getJSONArray("apps"), "unique_name", id)!!
            app.optJSONObject("start")?.let { o -> o.keys().forEach { start.put(it, o.get(it)) } }
        }
        val tabs = start.getJSONArray("tabs")
        if (s.user == null) {
            for (i in tabs.length() - 1 downTo 0) if (tabs.getJSONObject(i).optBoolean("account_only")) tabs.remove(i)
        }
        // "page" and "navigation" name page files (or hold a page).
        for (key in listOf("page", "navigation")) {
            val v = start.opt(key) ?: continue
            start.put(key, render(v as? JSONObject ?: pageFile(v.toString(), s)!!, s))
        }
        return start.put("status", 1)
    }

    private fun dataString(name: String) = dataStringOrNull(name) ?: throw IllegalStateException("missing data file $name")

    private fun dataStringOrNull(name: String) = dataBytesOrNull(name)?.toString(Charsets.UTF_8)

    private fun dataBytesOrNull(name: String) = BackendServer::class.java.classLoader.getResourceAsStream("backend/$name")?.use { it.readBytes() }

    /** A page file with "{name}" replaced by the name of who is logged in, "{server}" by this server's address. */
    private fun pageFile(page: String, s: Session): JSONObject? = dataStringOrNull("pages/$page.json")?.let {
        JSONObject(it.replace("{server}", "http://localhost:$port/").replace("{name}", s.user?.optString("name") ?: if (s.who.startsWith("citizen:")) s.who.split(":")[2] else "guest"))
    }

    private fun storePushToken(q: Map<String, String>): JSONObject {
        val regid = q["regid"]?.takeIf { it.isNotBlank() } ?: return fail(2, "No push token sent")
        val tokens = listOf(q["token"], q["container_token"]).filter { it != null && (sessions.containsKey(it) || containerSessions.containsKey(it)) }
        if (tokens.isEmpty()) return fail(3, "Your session has ended, please log in again")
        tokens.forEach { gcmTokens[it!!] = regid }
        return ok().put("message", "Push token stored")
    }

    private fun openApp(s: Session): JSONObject {
        val actions = JSONArray()
        val tabs = startResult(s).getJSONArray("tabs")
        for (i in 0 until tabs.length()) {
            // A tab with "badge_count": "reactions" shows how many reactions others have posted.
            if (tabs.getJSONObject(i).optString("badge_count") == "reactions") {
                val count = reactions.values.flatten().count { it.optString("who") != s.who }
                actions.put(JSONObject().put("link", JSONObject().put("url", "intern-update-tab-badge:$i").put("badge", count)))
            }
        }
        return ok().put("actions", actions)
    }
    //endregion

    //region Container
    private fun appJson(app: JSONObject) = JSONObject().apply {
        listOf("unique_name", "name", "date", "start_screen_image").forEach { put(it, app.optString(it)) }
    }

    private fun container(call: String, q: Map<String, String>): JSONObject {
        val apps = data("apps.json").getJSONArray("apps")
        val list = (0 until apps.length()).map { apps.getJSONObject(it) }
        val user = containerSessions[q["container_token"] ?: ""]
        val chosen = when (call) {
            "favourites" -> user?.optJSONArray("favourites")?.toString()?.let { favs -> list.filter { favs.contains("\"${it.getString("unique_name")}\"") } }
                    ?: list.filter { it.optBoolean("featured") }
            "search" -> list.filter { (it.getString("name") + " " + it.getString("date")).contains(q["q"]?.trim() ?: "", true) }
            else -> return fail(2, "Unknown call v3/container/$call")
        }
        return ok().put("apps", JSONArray(chosen.map { appJson(it) }))
                .put("image", user?.optString("image") ?: "").put("name", user?.optString("name") ?: "")
    }
    //endregion

    //region Pages
    private fun page(name: String, query: String?, s: Session): JSONObject {
        if (!name.matches(Regex("[a-z0-9_]+"))) return fail(2, "No page $name")
        val file = pageFile(name, s) ?: return fail(2, "No page $name")
        if (file.has("pages")) {
            // A test-loop list: each named page rendered in turn.
            val names = file.getJSONArray("pages")
            return ok().put("pages", JSONArray((0 until names.length()).map { render(pageFile(names.getString(it), s)!!, s) }))
        }
        file.optJSONArray("search_items")?.let { items -> search(file, items, query?.trim() ?: "") }
        val page = render(file, s)
        return ok().put("hash", page.getString("hash")).put("page", page)
    }

    /** Fills in what was stored, then stamps the page with the hash of its content. */
    private fun render(page: JSONObject, s: Session): JSONObject {
        val out = fill(page, s) as JSONObject
        out.remove("hash")
        val hash = MessageDigest.getInstance("MD5").digest(out.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        return out.put("hash", hash)
    }

    /** Copies the tree; objects with an "sid" ("<kind>:<id>") get the stored state of that id. */
    private fun fill(v: Any, s: Session): Any = when (v) {
        is JSONArray -> JSONArray().also { out ->
            for (i in 0 until v.length()) {
                val item = v.get(i)
                val sid = (item as? JSONObject)?.optString("sid") ?: ""
                // "reactions:<post>" is a template repeated once per stored reaction (newest first).
                if (sid.startsWith("reactions:")) {
                    reactions[sid.substringAfter(':')].orEmpty().reversed().forEach { r -> out.put(reactionWidget(item as JSONObject, r)) }
                } else out.put(fill(item, s))
            }
        }
        is JSONObject -> JSONObject().also { out ->
            v.keys().forEach { out.put(it, fill(v.get(it), s)) }
            v.optString("sid").takeIf { it.contains(':') }?.let { patch(out, it.substringBefore(':'), it.substringAfter(':'), s) }
        }
        else -> v
    }

    private fun patch(o: JSONObject, kind: String, id: String, s: Session) {
        val mine = submits[id]?.get(s.who)
        when (kind) {
            "wall" -> {
                val liked = likes[id].orEmpty()
                o.put("like_value", s.who in liked)
                o.put("like_amount", o.optInt("like_amount") + liked.size)
                o.put("reaction_amount", o.optInt("reaction_amount") + reactions[id].orEmpty().size)
            }
            "rating" -> {
                val votes = ratings[id].orEmpty()
                val count = o.optInt("rating_count") + votes.size
                if (count > 0) o.put("rating_score", (o.optDouble("rating_score", 0.0) * o.optInt("rating_count") + votes.values.sum()) / count)
                o.put("rating_count", count)
                o.put("value", votes[s.who] ?: JSONObject.NULL)
            }
            // A choose-tags or note link shows the values last saved.
            "tags" -> if (mine != null) {
                val tags = o.getJSONArray("tags")
                for (i in 0 until tags.length()) tags.getJSONObject(i).let { it.put("current_value", mine.optString(it.getString("submit_name")) == "true") }
            }
            "note" -> if (mine != null) o.put("current_value", mine.optString("value"))
            "image" -> mine?.optString(o.getString("submit_name"))?.takeIf { it.isNotEmpty() }?.let { v ->
                o.put("uploaded_image", v.toIntOrNull()?.let { o.put("value", it); fileUrl(it) } ?: v)
            }
            // Stats count what was sent to the submit id named in each item's "count_of".
            "stats" -> o.optJSONArray("items")?.let { items ->
                for (i in 0 until items.length()) items.getJSONObject(i).let { item ->
                    item.optString("count_of").takeIf { it.isNotEmpty() }?.let { item.put(if (item.optString("type") == "amount") "amount" else "number", counts[it] ?: 0) }
                }
            }
            "scan" -> mine?.let { o.put("title", "Last code: " + it.optString(id)) }
        }
    }

    private fun reactionWidget(template: JSONObject, r: JSONObject) = JSONObject(template.toString()).apply {
        remove("sid")
        put("contact_title", r.getString("name"))
        put("contact_subtitle", r.getString("send_as"))
        put("content_text", r.getString("message"))
        put("content_image", r.getString("image"))
    }
    //endregion

    //region Submits
    // The widgets' and links' submit names are fixed in the data: a like is sent as "like", a rating and a
    // checked code under the id itself, a reaction as "message", "send_as" and "image".
    private val refresh get() = JSONArray().put(JSONObject().put("link", JSONObject().put("url", "intern-action:refresh")))

    private fun like(id: String, q: Map<String, String>, s: Session): JSONObject {
        val liked = q["like"] ?: return fail(2, "Nothing to like")
        likes.getOrPut(id) { HashSet() }.let { if (liked == "true") it.add(s.who) else it.remove(s.who) }
        return ok().put("result", JSONObject().put("like", liked == "true"))
    }

    private fun rate(id: String, q: Map<String, String>, s: Session): JSONObject {
        val stars = q[id]?.toDoubleOrNull() ?: return fail(2, "Choose a number of stars first")
        ratings.getOrPut(id) { HashMap() }[s.who] = stars.coerceIn(0.0, 5.0)
        return ok().put("result", JSONObject().put(id, stars.coerceIn(0.0, 5.0))).put("message", "Thank you for rating")
    }

    private fun react(id: String, q: Map<String, String>, s: Session): JSONObject {
        val message = q["message"]?.trim() ?: ""
        val image = q["image"]?.let { v -> v.toIntOrNull()?.let { fileUrl(it) } ?: v } ?: ""
        if (message.isEmpty() && image.isEmpty()) return ok().put("succes", false).put("message", "Write a message or add a photo")
        val sendAs = q["send_as"]?.takeIf { it.isNotEmpty() } ?: "myself"
        val name = if (sendAs == "anonymous") "Anonymous" else s.user?.optString("name") ?: "Guest"
        reactions.getOrPut(id) { ArrayList() }.add(JSONObject().put("who", s.who).put("name", name)
                .put("send_as", sendAs).put("message", message).put("image", image))
        return ok().put("succes", true).put("title", "Reaction placed").put("message", "Your reaction is posted as $name")
                .put("actions", refresh)
    }

    /** Tags, notes, images, scans, inline submits: kept per id and per user; a checked code must be a valid one. */
    private fun submit(id: String, f: JSONObject, s: Session): JSONObject {
        val valid = dataOrNull("codes.json")?.optJSONArray(id)
        if (valid != null && !valid.toString().contains("\"${f.optString(id)}\"")) {
            return ok().put("succes", false).put("title", "Not accepted").put("message", "Code '${f.optString(id)}' is not valid here")
        }
        counts[id] = (counts[id] ?: 0) + 1
        val mine = submits.getOrPut(id) { HashMap() }.getOrPut(s.who) { JSONObject() }
        f.keys().forEach { mine.put(it, f.get(it)) }
        val shown = f.keys().asSequence().filter { f.getString(it).isNotEmpty() }.joinToString(", ") { "$it: ${f.get(it)}" }
        return ok().put("succes", true).put("title", "Saved").put("message", "Saved $shown").put("result", f).put("actions", refresh)
    }

    private fun fileUrl(n: Int) = "http://localhost:$port/v3/file/$n"

    private fun fileType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    private fun upload(file: Pair<String, ByteArray>?): JSONObject {
        if (file == null || file.second.isEmpty()) return fail(2, "No file was sent")
        // Ids start at 1: the widgets take an image id of 0 for "no image".
        uploads.add(file)
        return ok().put("image_id", uploads.size).put("url", fileUrl(uploads.size))
    }

    /** A search page: the "search_items" whose title or subtitle holds the query (all when empty) become its results. */
    private fun search(page: JSONObject, items: JSONArray, query: String) {
        page.remove("search_items")
        val found = JSONArray((0 until items.length()).map { items.getJSONObject(it) }.filter {
            it.optString("title").contains(query, true) || it.optString("subtitle").contains(query, true)
        })
        page.put("number_of_results", found.length()).put("sections", JSONArray().put(JSONObject().put("nodes", found)))
        page.getJSONArray("groups").put(JSONObject().put("identifier", "results").put("widgets", found))
    }

    private fun calendar(id: String, week: Int): JSONObject {
        val items = data("calendar.json").optJSONArray(id) ?: return fail(2, "No calendar $id")
        return ok().put("calendar_particles", JSONArray((0 until items.length()).map { items.getJSONObject(it) }.filter { it.optInt("week") == week }))
    }
    //endregion
}
