/*
 * Keeps one Realtime WebSocket session that joins a Phoenix channel subscribed to Postgres changes
 * on the messages table and hands each inserted or updated row to a callback. start first calls
 * stop, fetches an access token, opens the socket, sends the join frame once the socket opens,
 * starts a heartbeat loop, and then waits up to three seconds for the join reply. Every incoming
 * frame goes through handleFrame, which either settles the join ack or turns a change record into
 * a MessageChange through recordToChange. socket, scope and onChange hold the current session, and
 * stop clears all three together.
 */
package app.gartevia.android.data.supabase

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Direct Supabase Realtime client: opens a Phoenix WebSocket, joins `realtime:chat:app`
 * and forwards Postgres-Changes on the `messages` table as [MessageChange]s.
 */
class SupabaseRealtimeClient(private val client: SupabaseClient) {

    companion object {
        /**
         * Used only for the join frame; heartbeats go to the separate "phoenix" topic.
         */
        private const val TOPIC = "realtime:chat:app"
    }

    /**
     * Built only when id, sender_id, pair_id, created_at, sender_public_key and ciphertext are all
     * present; recipientId, groupId, readAt and editedAt may be null.
     */
    data class MessageChange(
        val type: String, // INSERT | UPDATE
        val id: String,
        val senderId: String,
        val recipientId: String?,
        val groupId: String?,
        val pairId: String,
        val createdAt: Double,
        val senderPublicKey: String,
        val ciphertext: String,
        val wrappedKeys: Map<String, String>,
        val readAt: Double?,
        val editedAt: Double?
    )

    private val http = OkHttpClient.Builder().build()
    /**
     * Parses both incoming frames and string-encoded wrapped_keys.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Phoenix needs a unique `ref` per frame (join, heartbeat, …) so replies can be
     * matched to the frame they answer.
     */
    private val refCounter = AtomicInteger(0)
    /**
     * The first ref is "1"; the join and each heartbeat take the next value, and stop never resets
     * the counter, so refs keep rising across sessions.
     */
    private fun nextRef(): String = refCounter.incrementAndGet().toString()

    /**
     * OkHttp listener threads clear this field while callers read it through isConnected and stop.
     */
    @Volatile
    private var socket: WebSocket? = null
    /**
     * One scope per session; cancelling it ends the heartbeat loop.
     */
    private var scope: CoroutineScope? = null
    /**
     * Read by handleFrame on each change; stop sets it to null, so frames arriving after stop
     * reach no callback.
     */
    private var onChange: ((MessageChange) -> Unit)? = null

    /**
     * True as soon as a socket object exists, even before or without a successful join; failure or
     * close callbacks reset it.
     */
    fun isConnected() = socket != null

    /**
     * Connects and joins the messages-postgres-changes channel. Returns `true` only when
     * Realtime explicitly acks the join (a `phx_reply` with `status: ok`) within a short
     * window — `false` on a clean connect but no ack, a rejected join, or any failure.
     */
    suspend fun start(onChange: (MessageChange) -> Unit): Boolean {
        // Closes any previous socket and heartbeat before the new callback is stored, so only one
        // session runs at a time.
        stop()
        this.onChange = onChange

        // On a token error start returns false before any socket or scope is created.
        val token = try { client.currentAccessToken() } catch (_: Exception) { return false }

        // A leading https becomes wss and http becomes ws, then the Realtime websocket path, the
        // anon key and the protocol version are appended.
        val wsUrl = SupabaseConfig.REALTIME_URL.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") +
            "/realtime/v1/websocket?apikey=${SupabaseConfig.ANON_KEY}&vsn=1.0.0"
        val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = sessionScope

        // The listener captures this ref so handleFrame accepts only the reply to this join; it is
        // sent as both ref and join_ref.
        val joinRef = nextRef()
        val joinAck = CompletableDeferred<Boolean>()
        val request = Request.Builder().url(wsUrl).build()
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val joinPayload = buildJsonObject {
                    put("topic", TOPIC)
                    put("event", "phx_join")
                    putJsonObject("payload") {
                        putJsonObject("config") {
                            putJsonArray("postgres_changes") {
                                addJsonObject {
                                    put("event", "*")
                                    put("schema", "public")
                                    put("table", "messages")
                                }
                            }
                            putJsonObject("broadcast") { put("ack", false); put("self", false) }
                            putJsonObject("presence") { put("enabled", false) }
                            put("private", false)
                        }
                        put("access_token", token)
                    }
                    put("ref", joinRef)
                    put("join_ref", joinRef)
                }
                // The join goes out only after the handshake completes, from onOpen.
                webSocket.send(joinPayload.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleFrame(text, joinRef, joinAck)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The identity check stops a late failure from an older socket from clearing a
                // newer session; complete(false) wakes start early and does nothing if the ack is
                // already settled.
                if (socket === webSocket) socket = null
                joinAck.complete(false)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket === webSocket) socket = null
            }
        })
        socket = ws

        // Phoenix heartbeat every 20 seconds keeps the socket alive.
        sessionScope.launch {
            // Runs until the session scope is cancelled; the first heartbeat goes out 20 seconds
            // after start, through the captured ws.
            while (true) {
                delay(20_000)
                val hb = buildJsonObject {
                    put("topic", "phoenix")
                    put("event", "heartbeat")
                    put("payload", buildJsonObject { })
                    put("ref", nextRef())
                }
                ws.send(hb.toString())
            }
        }

        // Both success (a phx_reply `status: ok`) and failure (`onFailure`/a rejected join)
        // complete this; give up after 3 seconds.
        val ok = withTimeoutOrNull(3000) { joinAck.await() } ?: false
        // A false result leaves nothing running: stop closes the socket, cancels the heartbeat and
        // drops the callback.
        if (!ok) stop()
        return ok
    }

    /**
     * Every step checks for null, so a second call has no further effect; 1000 is the
     * normal-closure code.
     */
    fun stop() {
        socket?.close(1000, null)
        socket = null
        scope?.cancel()
        scope = null
        onChange = null
    }

    private fun handleFrame(text: String, joinRef: String, joinAck: CompletableDeferred<Boolean>) {
        val obj = try { json.parseToJsonElement(text).jsonObject } catch (_: Exception) { return }
        when (obj["event"]?.jsonPrimitive?.contentOrNull) {
            // The join reply: `status: ok` means Realtime accepted the postgres_changes binding
            // (not just that the socket is open). Matched by ref so heartbeat replies don't
            // get misread as the join ack.
            "phx_reply" -> {
                // After the ack is settled, later replies such as heartbeat acknowledgements are
                // ignored.
                if (joinAck.isCompleted) return
                val ref = obj["ref"]?.jsonPrimitive?.contentOrNull ?: return
                if (ref != joinRef) return
                val status = obj["payload"]?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
                // A reply whose status is, for example, "error" completes the ack with false, so
                // start returns false.
                joinAck.complete(status == "ok")
            }
            "postgres_changes" -> {
                val data = obj["payload"]?.jsonObject?.get("data")?.jsonObject ?: return
                val type = data["type"]?.jsonPrimitive?.contentOrNull ?: return
                // DELETE and any other change type are dropped here.
                if (type != "INSERT" && type != "UPDATE") return
                if (data["table"]?.jsonPrimitive?.contentOrNull != "messages") return
                val record = data["record"] as? JsonObject ?: return
                // The callback runs on OkHttp's listener thread, not on the caller's.
                recordToChange(type, record)?.let { onChange?.invoke(it) }
            }
        }
    }

    private fun recordToChange(type: String, r: JsonObject): MessageChange? {
        fun str(k: String) = r[k]?.jsonPrimitive?.contentOrNull
        // doubleOrNull accepts a JSON number or a numeric string; any other value yields null.
        fun num(k: String) = r[k]?.jsonPrimitive?.doubleOrNull

        // If any required field is missing, the whole record is dropped without reporting an
        // error.
        val id = str("id") ?: return null
        val senderId = str("sender_id") ?: return null
        val pairId = str("pair_id") ?: return null
        val createdAt = num("created_at") ?: return null
        val senderPublicKey = str("sender_public_key") ?: return null
        val ciphertext = str("ciphertext") ?: return null

        // wrapped_keys arrives either as a JSON object or as a JSON-encoded string.
        val wrappedKeys = when (val wk = r["wrapped_keys"]) {
            is JsonObject -> wk.mapValues { (_, v) -> v.jsonPrimitive.content }
            // When the key is absent, the result is an empty map; a string that does not parse
            // into an object of primitives also ends up as an empty map through getOrDefault.
            null -> emptyMap()
            else -> runCatching {
                // For example, the string {"u1":"k"} decodes to the map u1 to k.
                json.parseToJsonElement(wk.jsonPrimitive.content).jsonObject
                    .mapValues { (_, v) -> v.jsonPrimitive.content }
            }.getOrDefault(emptyMap())
        }

        // Optional columns that are absent or JSON null become null here.
        return MessageChange(
            type = type,
            id = id,
            senderId = senderId,
            recipientId = str("recipient_id"),
            groupId = str("group_id"),
            pairId = pairId,
            createdAt = createdAt,
            senderPublicKey = senderPublicKey,
            ciphertext = ciphertext,
            wrappedKeys = wrappedKeys,
            readAt = num("read_at"),
            editedAt = num("edited_at")
        )
    }
}
