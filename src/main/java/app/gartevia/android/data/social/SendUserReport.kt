/*
 * Files a report against a user by POSTing a JSON row to the reports table, retrying when a
 * request fails.
 */
package app.gartevia.android.data.social

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun SupabaseSocialRepository.sendUserReport(me: String, reportedUserId: String, messageId: String?, clipped: String?) {
        // Built once before the loop, so every retry sends the same body, including the same
        // created_at.
        val body = buildJsonObject {
            put("reporter_id", me)
            put("reported_user_id", reportedUserId)
            // A missing message id or content is sent as explicit JSON null rather than left out.
            if (messageId == null) put("message_id", JsonNull) else put("message_id", messageId)
            if (clipped == null) put("content", JsonNull) else put("content", clipped)
            put("created_at", System.currentTimeMillis() / 1000.0)
        }.toString()
        // Up to three attempts, waiting 2 s and then 4 s between failed ones.
        repeat(3) { attempt ->
            val result = runCatching { client.rest("POST", "reports", body = body) }
            // Returning here stops all retries; if all three attempts fail the function still
            // returns without throwing.
            if (result.isSuccess) return
            if (attempt < 2) delay((attempt + 1) * 2_000L)
        }
    }
