package app.gartevia.android.data.social

import app.gartevia.android.model.BlockedUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

/**
 * Friend system: invites, connections, privacy, blocking and location.
 */
interface SocialRepository {
    val invites: StateFlow<List<Invite>>
    /**
     * A friendship with a null expiresAt is permanent, and [SharingVisibility] then requires
     * allowApprovedFriends. Otherwise it requires allowTemporaryInvites and hides the location
     * once expiresAt is reached.
     */
    val friendships: StateFlow<List<Friendship>>
    /** Latest position per friend. */
    val locations: StateFlow<Map<String, LocationSnapshot>>
    /** Profiles per user. */
    val profiles: StateFlow<Map<String, UserProfile>>
    /** Nicknames the owner assigns to people, by user id; see [updateNickname]. */
    val nicknames: StateFlow<Map<String, String>>
    /** The owner's card groups. */
    val cardGroups: StateFlow<List<CardGroup>>

    /** Blocks a person. */
    fun blockUser(userId: String, friendId: String, name: String?)

    /** Unblocks a person. */
    fun unblockUser(userId: String, friendId: String)

    /** True when the owner is sharing their location with [friendId]. */
    fun locationSharingAllowed(friendId: String): Boolean

    /** The users [userId] has blocked. */
    suspend fun blockedSummaries(userId: String): List<BlockedUser>

    /** Creates a card group. */
    fun createCardGroup(name: String, userId: String)

    /** Adds [friendId] to or removes them from [groupId]. */
    fun updateCardGroupMembership(groupId: String, isMember: Boolean, userId: String, friendId: String)

    /** The ids of the card groups [friendId] is in. */
    fun cardGroupIds(friendId: String): Set<String>

    /** Name of the weather asset for the given coordinates. */
    suspend fun weatherAssetName(lat: Double, lon: Double): String?

    /** Publishes the owner's own location now. */
    suspend fun publishLocationNow(snapshot: LocationSnapshot)

    /** Updates the owner's display name. */
    suspend fun updateMyDisplayName(name: String, userId: String)

    /** Sets location sharing for the card group [groupId]. */
    fun updateCardGroupSharing(groupId: String, shareLocation: Boolean, userId: String)

    /**
     * Files a report about [reportedUserId], optionally for one message [messageId] with its
     * [content].
     */
    fun reportUser(reportedUserId: String, messageId: String? = null, content: String? = null)

    /** Handles a reseal push. */
    suspend fun handleResealPush()

    /** The device key changed. */
    suspend fun onDeviceKeyChanged()

    /** Whether [userId] prefers nicknames in alerts. */
    suspend fun preferNicknameAlerts(userId: String): Boolean

    /**
     * Writes the value [preferNicknameAlerts] reads. It does not suspend, so the caller cannot
     * wait for the write.
     */
    fun setPreferNicknameAlerts(userId: String, preferNicknames: Boolean)

    /** Replaces the owner's avatar with [base64Jpeg]. */
    fun updateMyAvatar(base64Jpeg: String?, userId: String)

    /** Persists the owner's sharing policy. */
    suspend fun updateMySharingPolicy(policy: SharingPolicy, userId: String)

    /**
     * Suspends, unlike [updateMyAvatar], so the caller can wait for the card to be saved.
     */
    suspend fun updateMyCard(card: BusinessCard, userId: String)

    fun upsertLocation(snapshot: LocationSnapshot)

    /**
     * Sets sharing for one friend. [updateCardGroupSharing] sets it for a whole card group.
     */
    fun updateLocationSharingAllowed(allowed: Boolean, userId: String, friendId: String)

    /** Assigns a local nickname for [friendId]; see [nicknames]. */
    fun updateNickname(nickname: String, userId: String, friendId: String)

    /** Creates an invitation. */
    fun createInvite(
        fromUserId: String,
        inviteExpiresAt: Long,
        friendshipExpiresAt: Long?,
    ): Invite

    /** Accepts invite [id] as [toUserId]. */
    suspend fun acceptInvite(
        id: String,
        toUserId: String,
        autoApprove: Boolean,
    ): Invite?

    /** Declines an invitation. */
    suspend fun declineInvite(id: String, toUserId: String): Invite?

    /** Deletes invite [id] sent by [fromUserId]. */
    fun deleteInvite(id: String, fromUserId: String)

    /** Approves the connection between [userId] and [friendId]. */
    fun approveConnection(userId: String, friendId: String)

    /** Removes the connection between [userId] and [friendId]. */
    fun removeFriendship(userId: String, friendId: String)

    /**
     * Pairs with [stop]. The StateFlows above reflect the [userId] given here.
     */
    fun start(userId: String)
    fun stop()
}
