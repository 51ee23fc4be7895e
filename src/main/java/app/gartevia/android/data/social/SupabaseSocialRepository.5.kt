package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.BlockedUser
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.LocationSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

// Social graph backed by Supabase.
class SupabaseSocialRepository(
    private val client: SupabaseClient,
) : SocialRepository {
    private var currentUserId: String? = null
    /**
     * SupervisorJob keeps one failed background call from cancelling the others, and IO suits the
     * blocking network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _friendships = MutableStateFlow<List<Friendship>>(emptyList())
    private val _locations = MutableStateFlow<Map<String, LocationSnapshot>>(emptyMap())
    private val _nicknames = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _cardGroups = MutableStateFlow<List<CardGroup>>(emptyList())
    private var cardGroupIdsByFriend: Map<String, Set<String>> = emptyMap()

    // Per-friend location-sharing flag; friends without an entry are allowed.
    private var locationSharePermissions: Map<String, Boolean> = emptyMap()

    // Blocked user id to the display name captured at block time (null if none was given).
    private var blockedById: Map<String, String?> = emptyMap()

    override fun locationSharingAllowed(friendId: String): Boolean =
        locationSharePermissions[friendId] ?: true

    /**
     * A failed request and an unreadable body both give an empty list, so callers can't tell "no
     * blocks" from an error.
     */
    override suspend fun blockedSummaries(userId: String): List<BlockedUser> {
        val body =
            try {
                client.rest(
                    "GET", "blocks",
                    query = mapOf("blocker_id" to "eq.$userId", "select" to "blocked_id,blocked_name"),
                )
            } catch (e: Exception) {
                return emptyList()
            }
        return try {
            SupabaseCodec.json.decodeFromString(ListSerializer(SupabaseCodec.BlockRow.serializer()), body)
                .map { BlockedUser(it.blockedId, it.blockedName) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Updates local state right away, then asks the server to record the block.
    // The server call is best-effort: failures are ignored.
    override fun blockUser(userId: String, friendId: String, name: String?) {
        // Blocking yourself is a no-op, and local state is left unchanged.
        if (friendId == userId) return
        blockedById = blockedById + (friendId to name)
        val id = Friendship.makeId(userId, friendId)
        _friendships.value = _friendships.value.filter { it.id != id }
        _locations.value = _locations.value - friendId
        // Called after the friendship and location are removed, so it sees the state after the
        // block.
        republishLocationIfRecipientsChanged(userId)

        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("p_user_id", friendId)
                    // The RPC always receives p_name, set to JSON null when no name was given.
                    if (name == null) put("p_name", JsonNull) else put("p_name", name)
                }.toString()
                client.rest("POST", "rpc/block_user", body = body)
            }
        }
    }

    override fun unblockUser(userId: String, friendId: String) {
        // Only the block entry is removed locally; the friendship and location dropped by
        // blockUser are not restored.
        blockedById = blockedById - friendId
        scope.launch {
            runCatching {
                client.rest(
                    "DELETE", "blocks",
                    query = mapOf("blocker_id" to "eq.$userId", "blocked_id" to "eq.$friendId"),
                )
            }
        }
    }

    // Reports are sent as the current user; reporting yourself or reporting while signed out
    // is a no-op. Reported content is capped at 4000 characters.
    override fun reportUser(reportedUserId: String, messageId: String?, content: String?) {
        val currentUserId = this.currentUserId
        if (currentUserId == null || reportedUserId == currentUserId) return
        // Null stays null and shorter text is unchanged; 5000 characters become the first 4000.
        val trimmedContent = content?.take(4000)
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("reporter_id", currentUserId)
                    put("reported_id", reportedUserId)
                    // A null messageId or content is sent as JSON null.
                    put("message_id", messageId)
                    put("content", trimmedContent)
                }.toString()
                client.rest("POST", "reports", body = body)
            }
        }
    }

    // A blank nickname clears the stored one.
    override fun updateNickname(nickname: String, userId: String, friendId: String) {
        // Whitespace-only input such as "  " trims to empty and removes the stored nickname.
        val name = nickname.trim()
        _nicknames.value =
            if (name.isEmpty()) _nicknames.value - friendId
            else _nicknames.value + (friendId to name)
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("p_owner_id", userId)
                    put("p_friend_id", friendId)
                    // The server gets the trimmed value, which is an empty string when the
                    // nickname was cleared.
                    put("p_nickname", name)
                }.toString()
                client.rest("POST", "rpc/set_nickname", body = body)
            }
        }
    }

    override fun cardGroupIds(friendId: String): Set<String> =
        cardGroupIdsByFriend[friendId].orEmpty()

    // Create a custom card group (shares location by default) — same optimistic-then-
    // server pattern as `blockUser`.
    override fun createCardGroup(name: String, userId: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The id looks like "card_group_" followed by a lowercase random UUID.
        val id = "card_group_${UUID.randomUUID().toString().lowercase()}"
        val group = CardGroup(id, userId, trimmed, true, System.currentTimeMillis())
        // The list stays sorted by name with case-sensitive ordering, and groups with equal names
        // keep their insertion order.
        _cardGroups.value = (_cardGroups.value + group).sortedBy { it.name }
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("id", group.id)
                    put("owner_id", group.ownerId)
                    put("name", group.name)
                    put("share_location", group.shareLocation)
                }.toString()
                client.rest("POST", "card_groups", body = body)
            }
        }
    }

    // Only the owner can change a group's sharing flag; friends in the group get their
    // location sharing recomputed.
    override fun updateCardGroupSharing(groupId: String, shareLocation: Boolean, userId: String) {
        // An unknown group, or one owned by someone else, returns with no local or server change.
        val group = _cardGroups.value
            .firstOrNull { it.id == groupId && it.ownerId == userId }
            ?: return
        _cardGroups.value =
            _cardGroups.value.map { if (it.id == groupId) it.copy(shareLocation = shareLocation) else it }
        // These are the friends whose group set contains this group.
        val affectedFriendIds = cardGroupIdsByFriend.filterValues { it.contains(groupId) }.keys
        for (friendId in affectedFriendIds) updateLocationSharingFromGroups(userId, friendId)
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("share_location", shareLocation)
                }.toString()
                // Matching on both id and owner_id limits the update to the caller's own row.
                client.rest(
                    "PATCH",
                    "card_groups",
                    query = mapOf(
                        "id" to "eq.${group.id}",
                        "owner_id" to "eq.$userId"
                    ),
                    body = body,
                )
            }
        }
    }
}
