/*
 * Sends authenticated requests to the backend and turns the replies into results or PickaryError
 * exceptions. Every request is built by request(), which awaits the token and entitlement
 * providers each time and attaches their current values as headers. cast and report run blocking
 * calls on the IO dispatcher and throw errors mapped from the status code. interpret enqueues its
 * call and reads the body line by line inside the OkHttp callback. Each "data:" JSON object
 * becomes an InterpretEvent sent into a callbackFlow, which closes at end of body, on an error
 * payload or on failure.
 */
package app.gartevia.android.net.pickary

import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.ReadingLanguage
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Wraps the backend endpoints `api/cast`, `api/interpret` and `api/report/{id}`.
 *
 * `/interpret` streams server-sent events; [interpret] emits them as [InterpretEvent]s
 * through a cold [Flow]. The call is enqueued asynchronously and the blocking
 * `source.readUtf8LineStrict()` read loop runs on the OkHttp callback.
 *
 * Auth/entitlement: both providers are awaited per request rather than captured
 * once, so every request carries their current values.
 */
class PickaryClient(
    private val baseUrl: String,
    private val entitlement: suspend () -> String? = { null },
    private val authToken: suspend () -> String? = { null },
) {
    // ignoreUnknownKeys lets responses carry fields that CastResponse does not declare without
    // failing the decode.
    internal val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // A read timeout of zero disables the read deadline, so the interpret stream is not cut off
    // while the server is silent between events.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // SSE may idle between events
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Trailing slashes are trimmed from baseUrl before joining, so a base ending in "/" or "//"
    // still yields exactly one separator before the path.
    private suspend fun request(path: String, body: JsonObject?): Request {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + "/" + path)
        // A header is added only when its provider returns non-null; both providers are suspend
        // calls made on every request.
        authToken()?.let { builder.header("Authorization", "Bearer $it") }
        entitlement()?.let { builder.header("X-Pickary-Entitlement", it) }
        return if (body == null) builder.get().build()
        else builder.post(body.toString().toRequestBody(JSON_MEDIA)).build()
    }

    /** POST /api/cast → the cast result. */
    suspend fun cast(question: String, options: List<String>, language: ReadingLanguage): CastResponse =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("question", question)
                put("method", "auto")
                put("language", language.code)
                put("timezone", ZoneId.systemDefault().id)
                // Options are sent only when there are two or more; with zero or one, the key is
                // left out entirely.
                if (options.size >= 2) putJsonArray("options") { options.forEach { add(JsonPrimitive(it)) } }
            }
            // execute() blocks, which is why the whole body runs in withContext(Dispatchers.IO);
            // use closes the response even if decoding throws.
            val response = client.newCall(request("api/cast", body)).execute()
            response.use { res ->
                val raw = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // Any parse failure, a non-object body or a missing "message" is caught here
                    // and falls through to Server with the status code.
                    val msg = runCatching {
                        jsonObject(json.parseToJsonElement(raw))["message"]?.jsonPrimitive?.content
                    }.getOrNull()
                    if (msg != null) throw PickaryError.InvalidRequest(msg)
                    throw PickaryError.Server(res.code)
                }
                // A success body that does not decode as CastResponse throws a serialization
                // exception, not a PickaryError.
                json.decodeFromString<CastResponse>(raw)
            }
        }

    /**
     * POST /api/interpret → a server-sent event stream. The `opening` event carries
     * entitlement/reset.
     */
    fun interpret(sessionId: String, fromIndex: Int = 0): Flow<InterpretEvent> = callbackFlow {
        val body = buildJsonObject {
            put("sessionId", sessionId)
            put("fromIndex", fromIndex)
        }
        val call = client.newCall(request("api/interpret", body))
        // Callbacks run on OkHttp's own threads, so the blocking reads below do not tie up the
        // collector's dispatcher.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                close(PickaryError.Transport(e.message ?: e.toString()))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { res ->
                    if (!res.isSuccessful) {
                        // 429 maps to QuotaExceeded; any other non-success code maps to Server.
                        close(if (res.code == 429) PickaryError.QuotaExceeded else PickaryError.Server(res.code))
                        return
                    }
                    val source = res.body?.source() ?: run {
                        close(PickaryError.Transport("empty response"))
                        return
                    }
                    try {
                        while (!source.exhausted()) {
                            // Lines not starting with "data:" are skipped, such as event names,
                            // comments and blank separators. A last line without a newline throws
                            // EOFException, which ends the flow with Transport.
                            val line = source.readUtf8LineStrict()
                            if (!line.startsWith("data:")) continue
                            val payload = line.removePrefix("data:").trim()
                            // Payloads that are not valid JSON, or not JSON objects, are dropped
                            // silently.
                            val obj = runCatching { jsonObject(json.parseToJsonElement(payload)) }
                                .getOrNull() ?: continue
                            // An "error" field ends the stream with Transport carrying its
                            // content; return leaves use, closing the response.
                            obj["error"]?.let {
                                close(PickaryError.Transport(it.jsonPrimitive.content))
                                return
                            }
                            val delta = obj["delta"]?.jsonPrimitive?.content
                            val index = obj["index"]?.jsonPrimitive?.int
                            // Branches are tested in order, so an object holding both delta/index
                            // and section yields only a Delta; objects matching none are ignored.
                            when {
                                delta != null && index != null -> {
                                    trySend(
                                        InterpretEvent.Delta(
                                            index = index,
                                            text = delta,
                                        ),
                                    )
                                }
                                obj["section"] != null -> {
                                    trySend(InterpretEvent.Section(obj["section"]!!.jsonPrimitive.content))
                                }
                                // Done is emitted without closing; the loop keeps reading until
                                // the body is exhausted.
                                obj["done"]?.jsonPrimitive?.booleanOrNull == true -> {
                                    trySend(InterpretEvent.Done)
                                }
                                obj["kind"] != null -> {
                                    trySend(
                                        InterpretEvent.Opening(
                                            kind = obj["kind"]!!.jsonPrimitive.content,
                                            entitled = obj["entitled"]?.jsonPrimitive?.booleanOrNull ?: true,
                                            reset = obj["reset"]?.jsonPrimitive?.booleanOrNull ?: false,
                                        ),
                                    )
                                }
                            }
                        }
                        // Reaching the end of the body closes the flow normally.
                        close()
                    } catch (e: IOException) {
                        close(PickaryError.Transport(e.message ?: e.toString()))
                    }
                }
            }
        })
        // Keeps the producer open until the channel closes. If the collector cancels first, the
        // call is cancelled, the pending read throws IOException, and the close that follows is a
        // no-op.
        awaitClose { call.cancel() }
    }.flowOn(Dispatchers.IO)

    /** GET /api/report/{sessionId} → the report text. */
    suspend fun report(sessionId: String): String = withContext(Dispatchers.IO) {
        val response = client.newCall(request("api/report/$sessionId", null)).execute()
        response.use { res ->
            when (res.code) {
                // Only 200 counts as success; any other code, including other 2xx codes, throws a
                // PickaryError.
                200 -> res.body?.string().orEmpty()
                422 -> throw PickaryError.AuditFailed
                else -> throw PickaryError.Server(res.code)
            }
        }
    }

    private companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}

// MARK: - Casts a JSON element to a JSON object.

internal fun jsonObject(element: JsonElement?): JsonObject = element as JsonObject
