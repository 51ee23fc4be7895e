package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseSocialRepository(
    baseUrl: String?,
    anonKey: String?
) : SocialRepository {

    private val client = SupabaseClient(baseUrl, anonKey)
    /**
     * SupervisorJob keeps one failed background write from cancelling the others; each launched
     * write also wraps its body in runCatching, so failures are dropped.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _profiles = MutableStateFlow<Map<String, UserProfile>>(emptyMap())

    private val _friendships = MutableStateFlow<List<Friendship>>(emptyList())

    private val _invites = MutableStateFlow<List<Invite>>(emptyList())

    private val _cardGroups = MutableStateFlow<List<CardGroup>>(emptyList())

    /**
     * Keyed by friend id. These maps hold only this session's local edits and are never loaded
     * from the server here.
     */
    private var cardGroupIdsByFriend: Map<String, Set<String>> = emptyMap()
    private var locationSharePermissions: Map<String, Boolean> = emptyMap()

    override fun updateCardGroupMembership(groupId: String, isMember: Boolean, userId: String, friendId: String) {
        // Only groups owned by userId can be changed; any other request returns without touching
        // local or remote state.
        if (_cardGroups.value.none { it.id == groupId && it.ownerId == userId }) return
        var next = cardGroupIdsByFriend[friendId] ?: emptySet()
        next = if (isMember) next + groupId else next - groupId
        cardGroupIdsByFriend = cardGroupIdsByFriend + (friendId to next)
        // Local state is changed before the request is sent, so a failed request leaves local and
        // remote out of step.
        updateLocationSharingFromGroups(userId, friendId)
        scope.launch {
            runCatching {
                if (isMember) {
                    val body = buildJsonObject {
                        put("group_id", groupId)
                        put("owner_id", userId)
                        put("friend_id", friendId)
                    }.toString()
                    client.rest("POST", "card_group_members", body = body)
                } else {
                    client.rest(
                        "DELETE",
                        "card_group_members",
                        mapOf("group_id" to "eq.$groupId", "friend_id" to "eq.$friendId")
                    )
                }
            }
        }
    }

    override fun updateLocationSharingAllowed(allowed: Boolean, userId: String, friendId: String) {
        setLocationSharingAllowed(allowed, userId, friendId)
    }

    private fun updateLocationSharingFromGroups(userId: String, friendId: String) {
        val groupIds = cardGroupIdsByFriend[friendId] ?: emptySet()
        // A friend with no groups keeps whatever permission was set before, rather than being
        // switched off.
        if (groupIds.isEmpty()) return
        // Sharing is allowed if any of the friend's groups shares location; a group id missing
        // from _cardGroups counts as not sharing. Example: groups {a, b} with only b sharing gives
        // true.
        val allowed = groupIds.any { gid ->
            _cardGroups.value.firstOrNull { it.id == gid }?.shareLocation == true
        }
        setLocationSharingAllowed(allowed, userId, friendId)
    }

    private fun setLocationSharingAllowed(allowed: Boolean, userId: String, friendId: String) {
        // The map must be updated before republishing so the recipient check sees the new value.
        locationSharePermissions = locationSharePermissions + (friendId to allowed)
        republishLocationIfRecipientsChanged(userId)
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("owner_id", userId)
                    put("friend_id", friendId)
                    put("allowed", allowed)
                }.toString()
                client.rest("POST", "location_share_permissions", body = body)
            }
        }
    }

    override suspend fun preferNicknameAlerts(userId: String): Boolean =
        try {
            val response = client.rest("GET", "notification_preferences", mapOf(
                "owner_id" to "eq.$userId",
                "select" to "owner_id,prefer_nickname_alerts,updated_at",
                "limit" to "1"
            ))
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.NotificationPreferenceRow.serializer()),
                response
            ).firstOrNull()?.preferNicknameAlerts == true
        } catch (e: Exception) { false }

    override fun setPreferNicknameAlerts(userId: String, preferNicknames: Boolean) {
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("owner_id", userId)
                    put("prefer_nickname_alerts", preferNicknames)
                }.toString()
                client.rest("POST", "notification_preferences", body = body)
            }
        }
    }

    override suspend fun updateMySharingPolicy(policy: SharingPolicy, userId: String) {
        // An unloaded profile makes this a no-op. Unlike the other writers, the PATCH is awaited
        // and its exceptions reach the caller.
        val current = _profiles.value[userId] ?: return
        _profiles.value = _profiles.value + (userId to current.copy(sharingPolicy = policy))
        republishLocationIfRecipientsChanged(userId)
        val body = buildString {
            append("{\"pause_sharing\":${policy.pauseSharing},\"allow_approved_friends\":${policy.allowApprovedFriends},\"allow_temporary_invites\":${policy.allowTemporaryInvites}}")
        }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), body)
    }

    override fun createInvite(fromUserId: String, inviteExpiresAt: Long, friendshipExpiresAt: Long?): Invite {
        val invite = Invite.make(fromUserId, inviteExpiresAt, friendshipExpiresAt)
        _invites.value = _invites.value + invite
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("id", invite.id)
                    put("from_user_id", invite.fromUserId)
                    put("friendship_expires_at", invite.friendshipExpiresAt)
                }.toString()
                client.rest("POST", "invites", body = body)
            }
        }
        return invite
    }

    override fun deleteInvite(id: String, fromUserId: String) {
        val invite = _invites.value.firstOrNull { it.id == id }
        // Only an invite that is known locally and belongs to someone else is refused; an unknown
        // id still sends the remote delete.
        if (invite != null && invite.fromUserId != fromUserId) return
        _invites.value = _invites.value.filter { it.id != id }
        scope.launch { runCatching { client.rest("DELETE", "invites", mapOf("id" to "eq.$id")) } }
    }

    override suspend fun acceptInvite(id: String, toUserId: String, autoApprove: Boolean): Invite? {
        return callInviteRpc("accept_invite", id, mapOf("p_approved" to autoApprove), autoApprove)
    }

    override suspend fun declineInvite(id: String, toUserId: String): Invite? {
        return callInviteRpc("decline_invite", id)
    }

    private suspend fun callInviteRpc(
        function: String,
        inviteId: String,
        extraParams: Map<String, Any?> = emptyMap(),
        approved: Boolean = false
    ): Invite? {
        val cleanId = inviteId.trim()
        return try {
            val body = buildJsonObject {
                put("p_invite_id", cleanId)
                for ((k, v) in extraParams) {
                    // Values that are not Boolean or String are sent as their toString() text, so
                    // null becomes the string "null".
                    when (v) {
                        is Boolean -> put(k, v)
                        is String -> put(k, v)
                        else -> put(k, v.toString())
                    }
                }
            }.toString()
            val response = client.rest("POST", "rpc/$function", body = body)
            val row = SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.InviteRow.serializer()),
                response
            ).firstOrNull() ?: return null
            val invite = SupabaseCodec.invite(row) ?: return null

            if (function == "accept_invite") {
                // The friendship is recorded locally only when the client has a signed-in user id.
                val userId = client.userId
                if (userId != null) {
                    val fs = Friendship(
                        id = Friendship.makeId(invite.fromUserId, userId),
                        userA = invite.fromUserId,
                        userB = userId,
                        acceptedAt = System.currentTimeMillis(),
                        expiresAt = invite.friendshipExpiresAt,
                        invitedBy = invite.fromUserId,
                        approved = approved
                    )
                    // Dropping any entry with the same id before appending keeps one friendship
                    // per pair.
                    _friendships.value = _friendships.value.filter { it.id != fs.id } + fs
                }
            }
            invite
        } catch (e: Exception) { null }
    }

}
