package app.gartevia.android.data.push

import android.content.Context

import androidx.core.content.edit

import app.gartevia.android.data.supabase.SupabaseClient

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * FCM push registration. Fetches the device FCM token, caches it, upserts it
 * into `device_tokens` so the server can push to this device, and exposes
 * trigger calls (connection / message / group / reseal) to the `push` edge
 * function.
 */
class PushService(context: Context, private val client: SupabaseClient) {

    private val prefs = context.applicationContext.getSharedPreferences("push_service", Context.MODE_PRIVATE)

    private fun getCachedToken(): String? = prefs.getString(KEY_TOKEN, null)
    private fun setCachedToken(value: String?) {
        prefs.edit { putString(KEY_TOKEN, value) }
    }

    /** Fetches + uploads the current FCM token. Safe to call when FCM is absent. */
    suspend fun registerAndSync(userId: String) {
        // If FCM fails or is absent, the cached token is used instead. With neither, nothing is
        // uploaded.
        val token = runCatching { currentFcmToken() }.getOrNull()
            ?: getCachedToken()
            ?: return // no token available → no-op
        setCachedToken(token)
        uploadToken(userId, token)
    }

    private suspend fun currentFcmToken(): String? =
        suspendCancellableCoroutine { cont ->
            val task = FirebaseMessaging.getInstance().token
            task.addOnSuccessListener { cont.resume(it) }
            // The failure cancels the continuation with its exception, which the runCatching in
            // registerAndSync turns into null.
            task.addOnFailureListener { cont.cancel(it) }
        }

    /** Caches a refreshed token and uploads it when a user is given. */
    suspend fun onNewTokenReceived(userId: String?, token: String?) {
        // A null token clears the cached value, so a later removeToken deletes nothing.
        setCachedToken(token)
        val uid = userId ?: return
        uploadToken(uid, token)
    }

    private suspend fun uploadToken(userId: String, token: String?) {
        // Upload errors are swallowed. The token stays cached, so a later registerAndSync retries
        // with it.
        runCatching {
            val body = buildJsonObject {
                put("user_id", userId)
                put("token", token)
                put("platform", "android")
                // Seconds as a fraction, e.g. 1500 ms becomes 1.5.
                put("updated_at", System.currentTimeMillis() / 1000.0)
            }.toString()
            // Merge-duplicates turns a repeat upload of an existing row into an update rather than
            // a conflict.
            client.rest(
                "POST", "device_tokens",
                body = body,
                prefer = "resolution=merge-duplicates"
            )
        }
    }

    /** Deletes the cached token's row for this user. */
    suspend fun removeToken(userId: String) {
        val token = getCachedToken() ?: return
        runCatching {
            // Filtering on both user and token leaves this user's other devices registered.
            client.rest(
                "DELETE", "device_tokens",
                query = mapOf("user_id" to "eq.$userId", "token" to "eq.$token")
            )
        }
    }

    // ---- edge-function triggers --------------------------------------

    suspend fun notifyConnection(inviteId: String) =
        call(buildJsonObject { put("type", "connection"); put("inviteId", inviteId) })

    suspend fun notifyMessage(recipientId: String) =
        call(buildJsonObject { put("type", "message"); put("recipientId", recipientId) })

    suspend fun notifyGroupMessage(groupId: String) =
        call(buildJsonObject { put("type", "group_message"); put("groupId", groupId) })

    suspend fun requestReseal() =
        call(buildJsonObject { put("type", "reseal") })

    private suspend fun call(body: JsonObject) {
        // Trigger failures are ignored, so notifications are best-effort.
        runCatching { client.functions("push", body.toString()) }
    }

    private companion object { const val KEY_TOKEN = "fcm_token" }
}
