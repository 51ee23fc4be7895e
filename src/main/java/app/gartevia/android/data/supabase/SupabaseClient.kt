/*
 * Wraps the Supabase auth, REST, storage and edge-function endpoints behind suspend calls that
 * each run a blocking OkHttp request and turn non-2xx replies into SupabaseException. The session
 * is set when an auth reply or a caller-supplied token is adopted, and is cleared by signOut or by
 * a rejected refresh. Every assignment to session writes through to SharedPreferences, so a new
 * client restores it via loadSession. Requests that need a bearer token first call
 * validAccessToken, which may refresh through authRequest under a mutex. Successful writes move
 * GET traffic from the read host to the write host for eight seconds.
 */
package app.gartevia.android.data.supabase

import android.content.Context
import android.util.Base64
import app.gartevia.android.R
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Converts an untyped [Map] to a [JsonObject]; unknown value types are written as their string form. */
internal fun Map<String, Any?>.toJsonObject(): JsonObject = buildJsonObject {
    // Only null, String, Boolean, Int, Long and Double keep their JSON type; a Float 1.5f or a
    // nested map falls to the else branch and is sent as a string such as "1.5".
    for ((key, value) in this@toJsonObject) {
        when (value) {
            null -> put(key, JsonNull)
            is String -> put(key, value)
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Double -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

/**
 * Minimal Supabase REST client. okhttp calls block, so every network method hops to
 * Dispatchers.IO.
 *
 * Session persists in SharedPreferences ("auth_session"). All authenticated calls route through
 * `validAccessToken`, which refreshes an expiring token and serializes that refresh through the mutex.
 */
class SupabaseClient(context: Context) {

    /**
     * The application context is kept so that a long-lived client never holds on to an Activity
     * passed in as context.
     */
    internal val appContext: Context = context.applicationContext

    /**
     * Stores the five session keys; persistSession clears the whole file on sign-out, so nothing
     * else should be stored here.
     */
    private val prefs = appContext.getSharedPreferences("auth_session", Context.MODE_PRIVATE)

    /**
     * Connect and read each time out after 15 seconds, and the call then throws an IOException,
     * which is not wrapped in SupabaseException.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    internal val jsonMediaType = "application/json".toMediaType()

    /**
     * Lets only one token refresh run at a time, so concurrent callers do not each spend the same
     * refresh token.
     */
    private val refreshGate = Mutex()

    /** Current session; every change is persisted to SharedPreferences. */
    var session: AuthSession? = loadSession()
        /**
         * The setter is private, so only this class changes the session, and setting null erases
         * the stored copy.
         */
        private set(value) {
            field = value
            persistSession(value)
        }

    val userId: String? get() = session?.userId

    /**
     * Returns null unless the access token, refresh token and user id are all stored. Email falls
     * back to "", and a missing expiry reads as 0, so the token looks expired and the first
     * authenticated call refreshes it.
     */
    private fun loadSession(): AuthSession? {
        val accessToken = prefs.getString("access_token", null) ?: return null
        val refreshToken = prefs.getString("refresh_token", null) ?: return null
        val userId = prefs.getString("user_id", null) ?: return null
        val email = prefs.getString("email", "") ?: ""
        val expiresAt = prefs.getLong("expires_at_millis", 0L)
        return AuthSession(accessToken, refreshToken, expiresAt, userId, email)
    }

    private fun persistSession(session: AuthSession?) {
        val editor = prefs.edit()
        if (session == null) {
            editor.clear()
        } else {
            editor.putString("access_token", session.accessToken)
            editor.putString("refresh_token", session.refreshToken)
            editor.putLong("expires_at_millis", session.expiresAtMillis)
            editor.putString("user_id", session.userId)
            editor.putString("email", session.email)
        }
        // commit writes synchronously, so the new value is on disk before the session setter
        // returns.
        editor.commit()
    }

    // MARK: - GoTrue (auth/v1)

    suspend fun authRequest(
        path: String,
        query: Map<String, String> = emptyMap(),
        body: Map<String, Any?>,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Only the path is appended here; the query map is added below with proper encoding.
        val url = "${SupabaseConfig.PROJECT_URL}/auth/v1/$path"
        val jsonBody = body.toJsonObject().toString()
        val builder = Request.Builder()
            .url(url.toHttpUrl().newBuilder().apply {
                query.forEach { (name, value) -> addQueryParameter(name, value) }
            }.build())
            .header("apikey", SupabaseConfig.ANON_KEY)
            .post(jsonBody.toRequestBody(jsonMediaType))
        val response = http.newCall(builder.build()).execute()
        // The body can be read only once, so it is kept as text for both the error path and the
        // success path.
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Looks for an error message under "msg", then "message", and falls back to the raw
            // body if neither exists or the body is not JSON.
            val error = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            val message = (error?.get("msg") as? JsonPrimitive)?.contentOrNull
                ?: (error?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: text
            // The HTTP status is kept on the exception so that validAccessToken can tell a
            // rejected refresh token from a temporary failure.
            throw SupabaseException(message, response.code)
        }
        // Any auth reply that carries tokens and a user replaces the stored session, including
        // sign-in and refresh replies, before the JSON is returned.
        adoptSessionIfPresent(Json.parseToJsonElement(text).jsonObject)
        Json.parseToJsonElement(text).jsonObject
    }

    /**
     * Returns without changing anything if the access token, refresh token, user object or user id
     * is missing, so replies without a session leave the current one unchanged.
     */
    private fun adoptSessionIfPresent(json: JsonObject) {
        val accessToken = json["access_token"]?.jsonPrimitive?.contentOrNull ?: return
        val refreshToken = json["refresh_token"]?.jsonPrimitive?.contentOrNull ?: return
        val user = json["user"]?.jsonObject ?: return
        val userId = user["id"]?.jsonPrimitive?.contentOrNull ?: return
        val expiresIn = json["expires_in"]?.jsonPrimitive?.doubleOrNull ?: 3600.0
        // With the default expires_in of 3600 the expiry becomes now plus 3,600,000 ms.
        val expiresAt = System.currentTimeMillis() + (expiresIn * 1000).toLong()
        val email = user["email"]?.jsonPrimitive?.contentOrNull ?: ""
        session = AuthSession(accessToken, refreshToken, expiresAt, userId, email)
    }

    suspend fun adoptExternalSession(accessToken: String, refreshToken: String, expiresIn: Double) = withContext(Dispatchers.IO) {
        // Decode the user id from the JWT payload's `sub` claim (Supabase access tokens are JWTs).
        val payload = accessToken.split(".").getOrElse(1) { "" }
        // Restores the base64 padding that JWT segments leave out: a 10-character payload gets
        // (-10).mod(4) = 2 "=" signs, and a 12-character one gets none.
        val padded = payload + "=".repeat((-payload.length).mod(4))
        val decoded = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val claims = Json.parseToJsonElement(String(decoded)).jsonObject
        // Without a sub claim no user id is available, so the token is refused and the session
        // stays as it was.
        val userId = (claims["sub"] as? JsonPrimitive)?.contentOrNull
            ?: throw SupabaseException(appContext.getString(R.string.auth_error_reset_link_invalid))
        session = AuthSession(
            accessToken,
            refreshToken,
            System.currentTimeMillis() + (expiresIn * 1000).toLong(),
            userId,
            "",
        )
    }

    /**
     * Uses the stored access token as it is rather than going through validAccessToken, so an
     * expired token is not refreshed first.
     */
    suspend fun updateUser(password: String) = withContext(Dispatchers.IO) {
        val accessToken = session?.accessToken
            ?: throw SupabaseException(appContext.getString(R.string.auth_error_not_signed_in))
        val body = Json.encodeToString(JsonObject.serializer(), mapOf("password" to password).toJsonObject())
        val request = Request.Builder()
            .url("${SupabaseConfig.PROJECT_URL}/auth/v1/user")
            .header("apikey", SupabaseConfig.ANON_KEY)
            .header("Authorization", "Bearer $accessToken")
            .put(body.toRequestBody(jsonMediaType))
            .build()
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            val text = response.body?.string().orEmpty()
            val error = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            val message = error?.get("msg")?.jsonPrimitive?.contentOrNull
                ?: error?.get("message")?.jsonPrimitive?.contentOrNull
                ?: appContext.getString(R.string.auth_error_password_update_failed)
            // This exception carries no status, unlike the ones from authRequest.
            throw SupabaseException(message)
        }
    }

    /**
     * Not a suspend function; the logout call is queued on OkHttp's own threads, so this returns
     * at once and the local session is cleared without waiting.
     */
    fun signOut() {
        val accessToken = session?.accessToken
        if (accessToken != null) {
            // The request is built with the token captured before the session is cleared below.
            val request = Request.Builder()
                .url("${SupabaseConfig.PROJECT_URL}/auth/v1/logout")
                .header("apikey", SupabaseConfig.ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post("".toRequestBody(jsonMediaType))
                .build()
            http.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { /* network failure: fall through to local clear */ }
                // Closing the response frees its connection; the result is ignored either way.
                override fun onResponse(call: Call, response: Response) { response.close() }
            })
        }
        // Clear locally regardless.
        session = null
    }

    // MARK: - Session refresh / access-token gate

    private suspend fun validAccessToken(): String {
        // Tokens with more than 60 seconds left are used as they are; one expiring in 45 seconds
        // goes on to a refresh.
        val current = session
            ?: throw SupabaseException(appContext.getString(R.string.auth_error_not_signed_in))
        if (current.expiresAtMillis - System.currentTimeMillis() > 60_000) {
            return current.accessToken
        }
        return refreshGate.withLock {
            // Checked again under the lock because a coroutine that waited here may find the
            // session already refreshed by the one that held the lock.
            val inner = session
                ?: throw SupabaseException(appContext.getString(R.string.auth_error_not_signed_in))
            if (inner.expiresAtMillis - System.currentTimeMillis() > 60_000) {
                return@withLock inner.accessToken
            }
            val refreshed = try {
                authRequest(
                    "token",
                    query = mapOf("grant_type" to "refresh_token"),
                    body = mapOf("refresh_token" to inner.refreshToken),
                )
            } catch (e: SupabaseException) {
                // A definite GoTrue rejection (the refresh token is dead/revoked) means the session
                // can never be refreshed — clear it. Transient failures (no status = network
                // failure, 408/429 = throttle, 5xx = server error) keep the session intact so the
                // user can retry.
                val status = e.status
                // For example, 400 or 401 clears the session, while 408, 429, 503 or a network
                // error with no status is rethrown and the session is kept.
                val definiteAuthRejection = status != null &&
                    status in 400..499 && status != 408 && status != 429
                if (definiteAuthRejection) {
                    session = null
                    throw SupabaseException(
                        appContext.getString(R.string.auth_error_session_expired),
                        status,
                    )
                }
                throw e
            }
            // authRequest has already stored the new session if the reply included the user; only
            // the new access token is returned here.
            refreshed["access_token"]?.jsonPrimitive?.contentOrNull
                ?: throw SupabaseException(appContext.getString(R.string.auth_error_session_expired))
        }
    }

    /** The current, validated access token — for callers that need it outside this client. */
    suspend fun currentAccessToken(): String = validAccessToken()

    // MARK: - PostgREST (rest/v1)

    /** GETs go to the primary host until this time (8s after any write); otherwise they go to
     *  the `-all` read host. */
    private var primaryReadUntilMillis: Long = 0L

    /**
     * Returns the raw response body; callers parse it themselves.
     */
    suspend fun rest(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        prefer: String? = null,
        forcePrimary: Boolean = false,
        optional: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        // Runs first, so a refresh or a "not signed in" failure happens before any request is
        // built.
        val token = validAccessToken()
        val methodUpper = method.uppercase()
        // GETs read from the `-all` host unless the caller or a recent write asks for the primary.
        val useSecondary = !forcePrimary && methodUpper == "GET" && System.currentTimeMillis() >= primaryReadUntilMillis
        val baseUrl = if (useSecondary) SupabaseConfig.REST_READ_URL else SupabaseConfig.REST_WRITE_URL
        val builder = Request.Builder()
            .url(("$baseUrl/rest/v1/$path").toHttpUrl().newBuilder().apply {
                query.forEach { (name, value) -> addQueryParameter(name, value) }
            }.build())
            .header("apikey", SupabaseConfig.ANON_KEY)
            .header("Authorization", "Bearer $token")
            .method(
                methodUpper,
                when {
                    body != null -> body.toRequestBody(jsonMediaType)
                    // OkHttp rejects a body on GET and requires one on POST, PUT and PATCH, so
                    // body-less writes send "{}".
                    methodUpper == "GET" || methodUpper == "DELETE" -> null
                    else -> "{}".toRequestBody(jsonMediaType)
                },
            )
        if (prefer != null) builder.header("Prefer", prefer)
        val response = http.newCall(builder.build()).execute()
        val text = response.body?.string().orEmpty()
        // An optional table that the server does not have reads as no rows.
        if (optional && response.code == 404) return@withContext "[]"
        if (!response.isSuccessful) {
            // No status is attached here, so isNotFound on this exception is always false.
            throw SupabaseException("Request failed (${response.code}): $text")
        }
        // Only successful writes move reads to the primary host; failed writes have already
        // thrown.
        if (methodUpper != "GET") preferPrimaryReads()
        text
    }

    /**
     * Public so that callers can route reads to the primary host after changes made outside rest.
     */
    fun preferPrimaryReads() {
        // Each call resets the window to eight seconds from now rather than extending it.
        primaryReadUntilMillis = System.currentTimeMillis() + 8_000
    }

    // MARK: - Storage (storage/v1)

    suspend fun uploadObject(bucket: String, path: String, bytes: ByteArray, contentType: String = "application/octet-stream") =
        withContext(Dispatchers.IO) {
            // The x-upsert header below lets a second upload to the same path replace the existing
            // object.
            val token = validAccessToken()
            val url = "${SupabaseConfig.PROJECT_URL}/storage/v1/object/$bucket/$path".toHttpUrl()
            val request = Request.Builder()
                .url(url)
                .header("apikey", SupabaseConfig.ANON_KEY)
                .header("Authorization", "Bearer $token")
                .header("x-upsert", "true")
                .put(bytes.toRequestBody(contentType.toMediaType()))
                .build()
            val response = http.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw SupabaseException("Upload failed (${response.code}): $text")
            }
        }

    /** Downloads raw object bytes from an (authenticated) bucket; throws a SupabaseException carrying
     *  the HTTP status on a non-2xx response. */
    suspend fun downloadObject(bucket: String, path: String): ByteArray =
        withContext(Dispatchers.IO) {
            val token = validAccessToken()
            val url = "${SupabaseConfig.PROJECT_URL}/storage/v1/object/$bucket/$path".toHttpUrl()
            val request = Request.Builder()
                .url(url)
                .header("apikey", SupabaseConfig.ANON_KEY)
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = http.newCall(request).execute()
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throw SupabaseException("Download failed (${response.code}): $text", status = response.code)
            }
            // A 2xx reply with no body counts as a failure, and that exception carries no status.
            response.body?.bytes() ?: throw SupabaseException("Empty download response")
        }

    // MARK: - Edge Functions

    suspend fun functions(name: String, jsonBody: String): String = withContext(Dispatchers.IO) {
        val token = validAccessToken()
        val url = "${SupabaseConfig.PROJECT_URL}/functions/v1/$name".toHttpUrl()
        val request = Request.Builder()
            .url(url)
            .header("apikey", SupabaseConfig.ANON_KEY)
            .header("Authorization", "Bearer $token")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
        val response = http.newCall(request).execute()
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw SupabaseException("Function $name failed (${response.code}): $text")
        }
        // A successful function call is treated like a write, so the reads that follow go to the
        // primary host.
        preferPrimaryReads()
        text
    }
}
