// Stand-in for the hosted Supabase backend, which can't be had here: what it is, one loopback
// server (okhttp's MockWebServer with a dispatcher that does the work) that serves auth
// (/auth/v1: sign-up, codes, password and id-token grants, refresh, recovery, user, logout; HS256
// JWTs), PostgREST tables and RPCs (/rest/v1, see Postgrest.kt), storage (/storage/v1/object),
// the edge functions `push` (records the push that would go to the device) and `weather` (a
// plain stand-in answer), and the realtime websocket (Realtime.kt), all in memory. The codes a
// real project would mail are kept for the run to read (lastCode, resetLink) and printed.
// Started by the tests (TestBackend) and by the start command; it replaces the Supabase project.
package app.gartevia.android.stubs.supabase

import java.math.BigDecimal
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class SupabaseStub {

    /** A push the `push` function would send through FCM to [to]'s registered [tokens]. */
    data class Push(val type: String, val from: String, val to: String, val tokens: List<String>, val data: Map<String, String>)

    private class User(val id: String, val email: String, var password: String?, var confirmedAt: BigDecimal?)
    private class Code(val code: String, val kind: String, val expiresAtMillis: Long)
    private class RefreshToken(val userId: String, var usedAtMillis: Long? = null)
    private class StoredObject(val bytes: ByteArray, val contentType: String, val ownerId: String)

    internal val lock = Any()
    val database = Database()
    private val realtime = Realtime(this)
    private val server = MockWebServer()
    private val random = SecureRandom()
    /**
     * The signing secret is new on each run, so tokens issued in an earlier run fail here, unlike
     * a hosted project, whose JWT secret stays the same across restarts.
     */
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, Code>()
    private val resetLinks = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, RefreshToken>()
    private val objects = mutableMapOf<String, StoredObject>()
    private val pushLog = mutableListOf<Push>()

    /** Lifetime of the access tokens it issues. */
    var tokenLifetimeSeconds = 3600L

    /** The base URL of auth, rest, storage, functions and realtime, e.g. http://localhost:40123 */
    val url: String get() = server.url("/").toString().removeSuffix("/")

    fun start(): SupabaseStub = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try {
                    route(request)
                } catch (e: PostgrestError) {
                    json(e.status, buildJsonObject { put("code", e.code); put("message", e.message) })
                } catch (e: Exception) {
                    json(400, buildJsonObject { put("code", "PGRST102"); put("message", e.toString()) })
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun stop() = server.shutdown()

    /** The last code "mailed" to [email] (sign-up, sign-in or recovery). */
    fun lastCode(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()]?.code }

    /** The last password-reset link "mailed" to [email]. */
    fun resetLink(email: String): String? = synchronized(lock) { resetLinks[email.trim().lowercase()] }

    fun userId(email: String): String? = synchronized(lock) { users[email.trim().lowercase()]?.id }

    /** A confirmed account, as if it had signed up and entered its code. */
    fun createUser(email: String, password: String): String = synchronized(lock) {
        newUser(email.trim().lowercase(), password).also { it.confirmedAt = now() }.id
    }

    val pushes: List<Push> get() = synchronized(lock) { pushLog.toList() }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { database.rows(table).toList() }

    /** Writes [row] as an upsert, as another user's app would, and tells the realtime channels. */
    fun upsert(table: String, row: JsonObject) = synchronized(lock) {
        database.insert(table, listOf(row), "merge-duplicates", null).forEach(realtime::publish)
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, buildJsonObject { put("message", "bad request") })
        // Only the presence of an apikey header or query parameter is checked, and any value
        // passes, while the hosted gateway rejects a key that does not belong to the project.
        if (request.getHeader("apikey") == null && url.queryParameter("apikey") == null) {
            return json(401, buildJsonObject { put("message", "No API key found in request") })
        }
        val segments = url.pathSegments
        val body = request.body.readByteArray()
        return when (segments.take(2)) {
            listOf("auth", "v1") -> auth(request, url, segments.drop(2).joinToString("/"), body)
            listOf("realtime", "v1") -> realtime.upgrade()
            listOf("rest", "v1"), listOf("storage", "v1"), listOf("functions", "v1") -> {
                val caller = userIdOf(request.getHeader("Authorization")?.removePrefix("Bearer "))
                    ?: return json(401, buildJsonObject { put("code", "PGRST301"); put("message", "JWT expired or invalid") })
                when (segments[0]) {
                    "rest" -> rest(request, url, segments.drop(2), body, caller)
                    "storage" -> storage(request, segments.drop(3), body, caller)
                    else -> function(segments.getOrNull(2), jsonBody(body), caller)
                }
            }
            else -> json(404, buildJsonObject { put("message", "no route for ${url.encodedPath}") })
        }
    }

    // MARK: - auth/v1

    private fun auth(request: RecordedRequest, url: HttpUrl, path: String, raw: ByteArray): MockResponse {
        val body = if (raw.isEmpty()) JsonObject(emptyMap()) else jsonBody(raw)
        val email = body.text("email")?.trim()?.lowercase()
        val password = body.text("password")
        val bearerUser = userIdOf(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?.let { id -> users.values.first { it.id == id } }
        return when ("${request.method} $path") {
            "POST signup" -> {
                if (email == null || '@' !in email) return authError(400, "validation_failed", "Unable to validate email address: invalid format")
                if (password == null || password.length < 6) return authError(422, "weak_password", "Password should be at least 6 characters.")
                val existing = users[email]
                if (existing?.confirmedAt != null) return authError(422, "user_already_exists", "User already registered")
                val user = existing?.also { it.password = password } ?: newUser(email, password)
                issueCode(email, "signup")
                json(200, userJson(user))
            }
            "POST verify" -> {
                val kinds = when (body.text("type")) {
                    "signup" -> setOf("signup")
                    "email", "magiclink" -> setOf("email", "signup")
                    "recovery" -> setOf("recovery")
                    else -> return authError(400, "validation_failed", "Verify requires a verification type")
                }
                val code = codes[email]
                if (code == null || code.kind !in kinds || code.code != body.text("token")?.trim() ||
                    code.expiresAtMillis < System.currentTimeMillis()
                ) return authError(403, "otp_expired", "Token has expired or is invalid")
                codes.remove(email)
                val user = users.getValue(email!!)
                if (user.confirmedAt == null) user.confirmedAt = now()
                json(200, session(user))
            }
            "POST token" -> when (url.queryParameter("grant_type")) {
                "password" -> {
                    val user = users[email]
                    if (user?.password == null || user.password != password) authError(400, "invalid_credentials", "Invalid login credentials")
                    else if (user.confirmedAt == null) authError(400, "email_not_confirmed", "Email not confirmed")
                    else json(200, session(user))
                }
                "refresh_token" -> {
                    val token = refreshTokens[body.text("refresh_token")]
                    val user = users.values.firstOrNull { it.id == token?.userId }
                    // A rotated token stays good for 10 s, as the hosted service allows, for calls that raced.
                    val used = token?.usedAtMillis
                    if (token == null || user == null || (used != null && System.currentTimeMillis() - used > 10_000)) {
                        authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    } else {
                        if (used == null) token.usedAtMillis = System.currentTimeMillis()
                        json(200, session(user))
                    }
                }
                "id_token" -> {
                    // The Google ID token is read, not verified: its payload must carry an email claim.
                    val claims = runCatching { claimsOf(body.text("id_token")!!) }.getOrNull()
                    val googleEmail = claims?.text("email")?.trim()?.lowercase()
                    if (body.text("provider") != "google" || googleEmail == null) {
                        authError(400, "bad_oauth_callback", "Bad ID token")
                    } else {
                        val user = users[googleEmail] ?: newUser(googleEmail, null)
                        if (user.confirmedAt == null) user.confirmedAt = now()
                        json(200, session(user))
                    }
                }
                else -> authError(400, "unsupported_grant_type", "unsupported_grant_type")
            }
            "POST otp" -> {
                if (email == null || '@' !in email) return authError(400, "validation_failed", "Unable to validate email address: invalid format")
                if (users[email] == null) {
                    if (body["create_user"]?.toString() == "false") return authError(422, "otp_disabled", "Signups not allowed for otp")
                    newUser(email, null)
                }
                issueCode(email, "email")
                json(200, JsonObject(emptyMap()))
            }
            "POST recover" -> {
                val user = users[email]
                if (user != null) {
                    issueCode(user.email, "recovery")
                    val redirect = url.queryParameter("redirect_to") ?: this.url
                    val s = session(user)
                    // The link carries a freshly issued session straight away, whereas the hosted
                    // service mails a link that first goes through its verify endpoint and only
                    // then redirects with tokens.
                    resetLinks[user.email] = "$redirect#access_token=${s.text("access_token")}&refresh_token=" +
                        "${s.text("refresh_token")}&expires_in=$tokenLifetimeSeconds&token_type=bearer&type=recovery"
                    println("supabase stand-in: reset link for ${user.email}: ${resetLinks[user.email]}")
                }
                json(200, JsonObject(emptyMap()))
            }
            "GET user" -> bearerUser?.let { json(200, userJson(it)) } ?: authError(401, "bad_jwt", "invalid JWT")
            "PUT user" -> when {
                bearerUser == null -> authError(401, "bad_jwt", "invalid JWT")
                // Only a password change is applied here; email, phone and metadata in the body
                // are ignored, though the hosted user endpoint would update them.
                password == null -> json(200, userJson(bearerUser))
                password.length < 6 -> authError(422, "weak_password", "Password should be at least 6 characters.")
                password == bearerUser.password -> authError(422, "same_password", "New password should be different from the old password.")
                else -> {
                    bearerUser.password = password
                    json(200, userJson(bearerUser))
                }
            }
            "POST logout" -> {
                if (bearerUser == null) return authError(401, "bad_jwt", "invalid JWT")
                // Every refresh token of the user is dropped whatever scope is asked, so a local
                // sign-out ends all sessions here, while the hosted service keeps the other
                // sessions for scope=local.
                refreshTokens.values.removeAll { it.userId == bearerUser.id }
                MockResponse().setResponseCode(204)
            }
            else -> authError(404, "not_found", "no auth route $path")
        }
    }

    private fun newUser(email: String, password: String?) =
        User(UUID.randomUUID().toString(), email, password, null).also { users[email] = it }

    private fun issueCode(email: String, kind: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, kind, System.currentTimeMillis() + 3_600_000)
        println("supabase stand-in: $kind code for $email: $code")
    }

    /**
     * The user object holds only these fields; the hosted one also carries metadata, identities
     * and timestamps such as created_at.
     */
    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.confirmedAt)
    }

    private fun session(user: User): JsonObject {
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = RefreshToken(user.id)
        val now = System.currentTimeMillis() / 1000
        val header = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = base64Url(buildJsonObject {
            put("sub", user.id)
            put("email", user.email)
            put("role", "authenticated")
            put("aud", "authenticated")
            put("iat", now)
            put("exp", now + tokenLifetimeSeconds)
        }.toString().toByteArray())
        return buildJsonObject {
            put("access_token", "$header.$claims.${sign("$header.$claims")}")
            put("token_type", "bearer")
            put("expires_in", tokenLifetimeSeconds)
            put("expires_at", now + tokenLifetimeSeconds)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    /** The user id (`sub`) of a token this server signed, still unexpired, of a user that still exists. */
    fun userIdOf(token: String?): String? = synchronized(lock) {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = claimsOf(token)
        val expires = claims.text("exp")?.toDoubleOrNull() ?: return null
        if (expires * 1000 < System.currentTimeMillis()) return null
        claims.text("sub")?.takeIf { id -> users.values.any { it.id == id } }
    }

    private fun claimsOf(token: String): JsonObject =
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject

    private fun sign(data: String): String =
        base64Url(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // MARK: - rest/v1

    private fun rest(request: RecordedRequest, url: HttpUrl, path: List<String>, raw: ByteArray, caller: String): MockResponse {
        if (path.firstOrNull() == "rpc") {
            val args = if (raw.isEmpty()) JsonObject(emptyMap()) else jsonBody(raw)
            if (path.getOrNull(1) == "delete_account") {
                users.values.removeAll { it.id == caller }
                refreshTokens.values.removeAll { it.userId == caller }
                objects.values.removeAll { it.ownerId == caller }
                database.deleteUserRows(caller).forEach(realtime::publish)
                return MockResponse().setResponseCode(204)
            }
            val (answer, changes) = database.rpc(path.getOrElse(1) { "" }, caller, args)
            changes.forEach(realtime::publish)
            return MockResponse().setHeader("Content-Type", "application/json").setBody(answer)
        }
        val table = path.singleOrNull() ?: throw PostgrestError(404, "PGRST125", "Invalid path")
        val params = url.queryParameterNames.flatMap { name -> url.queryParameterValues(name).map { name to it.orEmpty() } }
        val filter = Query.filter(params)
        val prefer = request.getHeader("Prefer").orEmpty().split(',').map { it.trim() }
        val select = url.queryParameter("select")
        val single = request.getHeader("Accept").orEmpty().contains("vnd.pgrst.object")
        val method = request.method.orEmpty()
        if ((method == "PATCH" || method == "DELETE") && params.none { it.first !in setOf("select", "order", "limit") }) {
            throw PostgrestError(400, "21000", "$method requires a WHERE clause")
        }
        val changes = when (method) {
            "GET", "HEAD" -> {
                val offset = url.queryParameter("offset")?.toInt() ?: 0
                val limit = url.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
                val all = Query.order(database.select(table, filter), url.queryParameter("order"))
                val rows = all.drop(offset).take(limit)
                return rowsAnswer(200, rows.map { Query.project(it, select) }, single).apply {
                    if ("count=exact" in prefer) setHeader("Content-Range", (if (rows.isEmpty()) "*" else "$offset-${offset + rows.size - 1}") + "/${all.size}")
                }
            }
            "POST" -> {
                val rows = when (val parsed = Json.parseToJsonElement(String(raw))) {
                    is JsonArray -> parsed.map { it.jsonObject }
                    else -> listOf(parsed.jsonObject)
                }
                val resolution = prefer.firstOrNull { it.startsWith("resolution=") }?.substringAfter('=')
                database.insert(table, rows, resolution, url.queryParameter("on_conflict"))
            }
            "PATCH" -> database.update(table, filter, jsonBody(raw))
            "DELETE" -> database.delete(table, filter)
            else -> throw PostgrestError(405, "PGRST117", "Unsupported HTTP method: $method")
        }
        changes.forEach(realtime::publish)
        val status = if (method == "POST") 201 else 200
        if ("return=representation" !in prefer) return MockResponse().setResponseCode(if (method == "POST") 201 else 204)
        return rowsAnswer(status, changes.map { Query.project(it.record ?: it.old!!, select) }, single)
    }

    private fun rowsAnswer(status: Int, rows: List<JsonObject>, single: Boolean): MockResponse = when {
        !single -> json(status, JsonArray(rows))
        rows.size == 1 -> json(status, rows[0])
        else -> json(406, buildJsonObject {
            put("code", "PGRST116")
            put("message", "JSON object requested, multiple (or no) rows returned")
        })
    }

    // MARK: - storage/v1/object/<bucket>/<path>

    private fun storage(request: RecordedRequest, path: List<String>, raw: ByteArray, caller: String): MockResponse {
        // Any signed-in caller may write, read or delete any key here; the owner is stored but
        // never checked, and no bucket policy or bucket existence is checked either, unlike hosted
        // storage, which applies its row-level policies and rejects an unknown bucket.
        val key = path.joinToString("/")
        val notFound = json(400, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
        return when (request.method) {
            "POST", "PUT" -> {
                if (path.size < 2) return json(400, buildJsonObject { put("statusCode", "400"); put("error", "invalid_key"); put("message", "Invalid key") })
                if (key in objects && request.getHeader("x-upsert") != "true") {
                    return json(400, buildJsonObject { put("statusCode", "409"); put("error", "Duplicate"); put("message", "The resource already exists") })
                }
                objects[key] = StoredObject(raw, request.getHeader("Content-Type") ?: "application/octet-stream", caller)
                json(200, buildJsonObject { put("Key", key) })
            }
            "GET" -> objects[key]?.let {
                MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes))
            } ?: notFound
            "DELETE" -> if (path.size >= 2) {
                if (objects.remove(key) == null) notFound else json(200, buildJsonObject { put("message", "Successfully deleted") })
            } else {
                val prefixes = (jsonBody(raw)["prefixes"] as? JsonArray).orEmpty().map { "$key/${(it as JsonPrimitive).content}" }
                json(200, buildJsonArray { prefixes.filter { objects.remove(it) != null }.forEach { add(buildJsonObject { put("name", it) }) } })
            }
            else -> json(405, buildJsonObject { put("message", "method not allowed") })
        }
    }

    // MARK: - functions/v1

    private fun function(name: String?, body: JsonObject, caller: String): MockResponse = when (name) {
        "push" -> {
            val type = body.text("type")
            val recipients = when (type) {
                "connection" -> listOfNotNull(database.rows("invites").firstOrNull { it.text("id") == body.text("inviteId") }?.text("from_user_id"))
                "message" -> listOfNotNull(body.text("recipientId"))
                "group_message" -> body.text("groupId")?.let { database.groupMembers(it) - caller }.orEmpty().toList()
                "reseal" -> database.friendsOf(caller)
                else -> return json(400, buildJsonObject { put("error", "unknown push type $type") })
            }
            val data = body.keys.associateWith { body.text(it).orEmpty() } + ("senderId" to caller)
            for (to in recipients) {
                val tokens = database.rows("device_tokens").filter { it.text("user_id") == to }.mapNotNull { it.text("token") }
                pushLog += Push(type, caller, to, tokens, data)
            }
            json(200, buildJsonObject { put("sent", recipients.size) })
        }
        "weather" -> {
            val lat = body.text("lat")?.toDoubleOrNull()
            val lon = body.text("lon")?.toDoubleOrNull()
            if (lat == null || lon == null) {
                json(400, buildJsonObject { put("error", "lat and lon are required") })
            } else {
                // No weather service here: clear sky by day and night after dark, by the local solar hour.
                val hour = floor((System.currentTimeMillis() / 3_600_000.0 + lon / 15.0).mod(24.0))
                json(200, buildJsonObject { put("assetName", if (hour in 6.0..19.0) "WeatherClearSky" else "WeatherNight") })
            }
        }
        else -> json(404, buildJsonObject { put("code", "NOT_FOUND"); put("message", "Requested function was not found") })
    }

    // MARK: - helpers

    private fun jsonBody(raw: ByteArray): JsonObject = Json.parseToJsonElement(String(raw).ifBlank { "{}" }).jsonObject

    private fun json(status: Int, body: JsonElement) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun authError(status: Int, code: String, message: String) = json(status, buildJsonObject {
        put("code", status)
        put("error_code", code)
        put("msg", message)
    })
}
