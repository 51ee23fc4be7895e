// Stand-in for Supabase Realtime (/realtime/v1/websocket): what it is, a Phoenix-style websocket
// that acks channel joins and heartbeats and pushes postgres_changes frames for the rows written
// through SupabaseStub to the channels whose binding matches and whose user may see the row.
// It replaces the hosted realtime service.
package app.gartevia.android.stubs.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class Realtime(private val stub: SupabaseStub) {

    private class Binding(val id: Int, val event: String, val table: String?, val filter: ((JsonObject) -> Boolean)?)

    private class Channel(val socket: WebSocket, val topic: String, val userId: String, val bindings: List<Binding>)

    private val channels = mutableListOf<Channel>()
    private var nextBindingId = 1

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(stub.lock) { receive(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    })

    private fun drop(socket: WebSocket) {
        synchronized(stub.lock) { channels.removeAll { it.socket === socket } }
    }

    private fun receive(socket: WebSocket, text: String) {
        val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val topic = frame.text("topic") ?: return
        val payload = frame["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun reply(status: String, response: JsonElement) = socket.send(buildJsonObject {
            put("topic", topic)
            put("event", "phx_reply")
            putJsonObject("payload") { put("status", status); put("response", response) }
            put("ref", frame["ref"] ?: JsonNull)
            put("join_ref", frame["join_ref"] ?: JsonNull)
        }.toString())
        when (frame.text("event")) {
            "heartbeat" -> reply("ok", JsonObject(emptyMap()))
            "phx_leave" -> {
                channels.removeAll { it.socket === socket && it.topic == topic }
                reply("ok", JsonObject(emptyMap()))
            }
            "phx_join" -> {
                val userId = stub.userIdOf(payload.text("access_token"))
                if (userId == null) {
                    reply("error", buildJsonObject { put("reason", "Invalid JWT") })
                    return
                }
                val config = payload["config"] as? JsonObject
                val bindings = (config?.get("postgres_changes") as? JsonArray).orEmpty().map { element ->
                    val spec = element.jsonObject
                    val filter = spec.text("filter")?.let { f ->
                        Query.condition(f.substringBefore('='), f.substringAfter('='))
                    }
                    Binding(nextBindingId++, spec.text("event") ?: "*", spec.text("table"), filter) to spec
                }
                channels.removeAll { it.socket === socket && it.topic == topic }
                channels += Channel(socket, topic, userId, bindings.map { it.first })
                reply("ok", buildJsonObject {
                    putJsonArray("postgres_changes") {
                        bindings.forEach { (binding, spec) -> add(JsonObject(spec + ("id" to JsonPrimitive(binding.id)))) }
                    }
                })
            }
        }
    }

    /** Sends [change] to every joined channel that bound its table and event and may see the row. */
    fun publish(change: RowChange) {
        // A DELETE is tested against the full old row, so a binding's filter also applies to
        // deletes, unlike Supabase Realtime, where delete events cannot be filtered.
        val row = change.record ?: change.old ?: return
        for (channel in channels) {
            val ids = channel.bindings.filter { b ->
                (b.table == null || b.table == change.table) &&
                    (b.event == "*" || b.event == change.type) &&
                    (b.filter?.invoke(row) ?: true)
            }.map { it.id }
            if (ids.isEmpty() || !visible(channel.userId, row)) continue
            channel.socket.send(buildJsonObject {
                put("topic", channel.topic)
                put("event", "postgres_changes")
                putJsonObject("payload") {
                    putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
                    putJsonObject("data") {
                        put("schema", "public")
                        put("table", change.table)
                        put("type", change.type)
                        // This is epoch seconds as a number, whereas Supabase Realtime sends
                        // commit_timestamp as an ISO 8601 string.
                        put("commit_timestamp", now())
                        change.record?.let { put("record", it) }
                        // The whole deleted row goes out as old_record. With Postgres's default
                        // replica identity, Supabase Realtime reports only the primary key columns
                        // of a deleted row.
                        change.old?.let { put("old_record", it) }
                    }
                }
                put("ref", JsonNull)
            }.toString())
        }
    }

    /** A group row goes to its members, any other row to the users it names (sender, recipient, owner…). */
    private fun visible(userId: String, row: JsonObject): Boolean {
        val groupId = row.text("group_id")
        if (groupId != null) return row.text("sender_id") == userId || stub.database.isGroupMember(groupId, userId)
        val named = USER_COLUMNS.mapNotNull { row.text(it) }
        return named.isEmpty() || userId in named
    }

    private companion object {
        val USER_COLUMNS = listOf("sender_id", "recipient_id", "user_id", "owner_id", "user_a", "user_b", "from_user_id")
    }
}
