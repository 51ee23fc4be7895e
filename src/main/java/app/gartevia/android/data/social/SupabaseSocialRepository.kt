package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import kotlinx.serialization.encodeToString

class SupabaseSocialRepository(private val client: SupabaseClient) {
    suspend fun setPreferNicknameAlerts(userId: String, preferNicknames: Boolean) {
        // Any exception, including a failed request, is caught and dropped, so the caller gets no
        // signal whether the preference was stored.
        runCatching {
            // Epoch seconds with a millisecond fraction, e.g. 1_234_567 ms becomes 1234.567.
            val updatedAt = System.currentTimeMillis() / 1_000.0
            val row =
                SupabaseCodec.NotificationPreferenceRow(
                    userId = userId,
                    preferNicknames = preferNicknames,
                    updatedAt = updatedAt,
                )
            // merge-duplicates makes this POST an upsert: a repeat for an existing key overwrites
            // that row instead of failing on the conflict.
            client.rest(
                method = "POST",
                path = "notification_preferences",
                body = SupabaseCodec.json.encodeToString(row),
                prefer = "resolution=merge-duplicates",
            )
        }
    }

    suspend fun updateNickname(trimmed: String, userId: String, friendId: String) {
        runCatching {
            // An empty name removes the stored nickname for this owner and friend rather than
            // saving a blank one.
            if (trimmed.isEmpty()) {
                client.rest(
                    method = "DELETE",
                    path = "contact_nicknames",
                    query = mapOf("owner_id" to "eq.$userId", "friend_id" to "eq.$friendId"),
                )
            } else {
                val updatedAt = System.currentTimeMillis() / 1_000.0
                val row =
                    SupabaseCodec.ContactNicknameRow(
                        ownerId = userId,
                        friendId = friendId,
                        nickname = trimmed,
                        updatedAt = updatedAt,
                    )
                client.rest(
                    method = "POST",
                    path = "contact_nicknames",
                    body = SupabaseCodec.json.encodeToString(row),
                    prefer = "resolution=merge-duplicates",
                )
            }
        }
    }

    suspend fun updateCardGroupMembership(
        isMember: Boolean,
        userId: String,
        groupId: String,
        friendId: String,
    ) {
        runCatching {
            if (isMember) {
                val updatedAt = System.currentTimeMillis() / 1_000.0
                val row =
                    SupabaseCodec.CardGroupMemberRow(
                        ownerId = userId,
                        groupId = groupId,
                        friendId = friendId,
                        updatedAt = updatedAt,
                    )
                client.rest(
                    method = "POST",
                    path = "card_group_members",
                    body = SupabaseCodec.json.encodeToString(row),
                    prefer = "resolution=merge-duplicates",
                )
            } else {
                // Leaving the group deletes the row matching all three ids; when none exists,
                // nothing is removed.
                client.rest(
                    method = "DELETE",
                    path = "card_group_members",
                    query =
                        mapOf(
                            "owner_id" to "eq.$userId",
                            "group_id" to "eq.$groupId",
                            "friend_id" to "eq.$friendId",
                        ),
                )
            }
        }
    }
}
