/*
 * Converts between serializable rows that mirror the server's tables and the app's model types.
 * The inbound functions (profile, friendship, invite, encryptedLocation, cardGroup) scale
 * fractional epoch seconds to rounded milliseconds and decode base64 into byte arrays. The
 * outbound functions (profileRow, inviteRow, locationRow, cardGroupRow) do the reverse. The shared
 * json setup fills in defaults for absent columns and, through coerceInputValues, for nulls in
 * non-null fields and for unknown enum values. The remaining rows (device keys, blocks, nicknames,
 * share permissions, group members, notification preferences, messages) have no mapping here and
 * are used as they are.
 */
package app.gartevia.android.data.supabase

import app.gartevia.android.data.crypto.fromBase64
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.model.AppUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.EncryptedLocation
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.InviteStatus
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json

/**
 * Wire rows of the server's tables and their mapping to the models. Times on the wire are epoch
 * seconds with a fraction; the models hold epoch milliseconds. Binary values are base64.
 */
object SupabaseCodec {
    /** Servers answer extra columns, so unknown keys are skipped; every field is written. */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }

    /**
     * Every field but id has a default, so a row selected with only some columns still decodes.
     * The seven card columns are flat here and are regrouped into a BusinessCard by profile(). The
     * public key is read only through publicKey(row).
     */
    @Serializable
    data class ProfileRow(
        val id: String,
        @SerialName("display_name") val displayName: String = "",
        val email: String = "",
        @SerialName("public_key") val publicKey: String? = null,
        @SerialName("avatar_b64") val avatarB64: String? = null,
        @SerialName("job_title") val jobTitle: String = "",
        val company: String = "",
        val phone: String = "",
        @SerialName("card_email") val cardEmail: String = "",
        val website: String = "",
        val address: String = "",
        val wechat: String = "",
        @SerialName("pause_sharing") val pauseSharing: Boolean = false,
        @SerialName("allow_approved_friends") val allowApprovedFriends: Boolean = true,
        @SerialName("allow_temporary_invites") val allowTemporaryInvites: Boolean = true,
        @SerialName("created_at") val createdAt: Double = 0.0,
    )

    /**
     * A null expires_at stays null through friendship(). Approved reads as true when the column is
     * absent.
     */
    @Serializable
    data class FriendshipRow(
        @SerialName("pair_id") val pairId: String,
        @SerialName("user_a") val userA: String,
        @SerialName("user_b") val userB: String,
        @SerialName("created_at") val createdAt: Double = 0.0,
        @SerialName("expires_at") val expiresAt: Double? = null,
        @SerialName("created_by") val createdBy: String? = null,
        val approved: Boolean = true,
    )

    /**
     * inviteExpiresAt has no default, so a row without invite_expires_at fails to decode. A null
     * or unrecognised status is coerced to PENDING by the json configuration.
     */
    @Serializable
    data class InviteRow(
        val id: String,
        @SerialName("from_user_id") val fromUserId: String,
        @SerialName("created_at") val createdAt: Double = 0.0,
        @SerialName("invite_expires_at") val inviteExpiresAt: Double,
        @SerialName("friendship_expires_at") val friendshipExpiresAt: Double? = null,
        val status: InviteStatus = InviteStatus.PENDING,
        @SerialName("accepted_by_user_id") val acceptedByUserId: String? = null,
    )

    /** One row per device; read back with only user_id and public_key selected. */
    @Serializable
    data class DeviceKeyRow(
        @SerialName("device_id") val deviceId: String = "",
        @SerialName("user_id") val userId: String,
        @SerialName("public_key") val publicKey: String,
        val platform: String = "android",
        @SerialName("created_at") val createdAt: Double = 0.0,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /** The latest sealed location of one user; wrapped keys by recipient id or base64 key. */
    @Serializable
    data class LocationRow(
        @SerialName("user_id") val userId: String,
        @SerialName("sender_public_key") val senderPublicKey: String,
        val ciphertext: String,
        @SerialName("wrapped_keys") val wrappedKeys: Map<String, String> = emptyMap(),
        @SerialName("captured_at") val capturedAt: Double,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /**
     * blockedName is optional. Only blockedId must be present for the row to decode.
     */
    @Serializable
    data class BlockRow(
        @SerialName("blocked_id") val blockedId: String,
        @SerialName("blocked_name") val blockedName: String? = null,
    )

    /**
     * nickname has no default, so a row lacking it fails to decode. An absent updated_at reads as
     * 0.0.
     */
    @Serializable
    data class ContactNicknameRow(
        @SerialName("owner_id") val ownerId: String,
        @SerialName("friend_id") val friendId: String,
        val nickname: String,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /** Whether the owner shares their location with the viewer (the friend). */
    @Serializable
    data class LocationSharePermissionRow(
        @SerialName("owner_id") val ownerId: String,
        @SerialName("friend_id") val viewerId: String,
        @SerialName("shares_location") val canView: Boolean,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /**
     * cardGroup and cardGroupRow build this row and CardGroup by position, so reordering fields
     * here or in CardGroup must keep both calls in step. An absent share_location reads as true.
     */
    @Serializable
    data class CardGroupRow(
        val id: String,
        @SerialName("owner_id") val ownerId: String,
        val name: String,
        @SerialName("share_location") val shareLocation: Boolean = true,
        @SerialName("created_at") val createdAt: Double = 0.0,
    )

    /**
     * All three ids are required. An absent updated_at reads as 0.0.
     */
    @Serializable
    data class CardGroupMemberRow(
        @SerialName("owner_id") val ownerId: String,
        @SerialName("group_id") val groupId: String,
        @SerialName("friend_id") val friendId: String,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /**
     * The Kotlin name userId maps to the owner_id column. Queries must use the wire name.
     */
    @Serializable
    data class NotificationPreferenceRow(
        @SerialName("owner_id") val userId: String,
        @SerialName("prefer_nickname_alerts") val preferNicknames: Boolean = false,
        @SerialName("updated_at") val updatedAt: Double = 0.0,
    )

    /** A sealed chat message: direct (recipient_id) or group (group_id). */
    @Serializable
    data class MessageRow(
        val id: String,
        @SerialName("sender_id") val senderId: String,
        @SerialName("recipient_id") val recipientId: String? = null,
        @SerialName("group_id") val groupId: String? = null,
        @SerialName("pair_id") val pairId: String,
        @SerialName("created_at") val createdAt: Double,
        @SerialName("sender_public_key") val senderPublicKey: String,
        val ciphertext: String,
        @SerialName("wrapped_keys") val wrappedKeys: Map<String, String> = emptyMap(),
        @SerialName("read_at") val readAt: Double? = null,
        @SerialName("edited_at") val editedAt: Double? = null,
    )

    /**
     * Rounds to the nearest millisecond rather than truncating, so 2.0004 s gives 2000 ms and
     * 2.0006 s gives 2001 ms. A default 0.0 becomes 0.
     */
    private fun millis(seconds: Double): Long = (seconds * 1000).roundToLong()
    /**
     * Keeps the fraction, so 1500 ms becomes 1.5 s. Passing the result back through millis returns
     * the same whole millisecond, for example 1234 → 1.234 → 1234.
     */
    private fun seconds(millis: Long): Double = millis / 1000.0

    /**
     * A profile row without created_at gives createdAt 0. The sharing flags are passed to
     * SharingPolicy by position: pause, approved friends, temporary invites.
     */
    fun profile(row: ProfileRow): UserProfile = UserProfile(
        user = AppUser(row.id, row.email, row.displayName),
        sharingPolicy = SharingPolicy(row.pauseSharing, row.allowApprovedFriends, row.allowTemporaryInvites),
        createdAt = millis(row.createdAt),
        avatarBase64 = row.avatarB64,
        // An empty card reads as none, as updateMyCard caches it.
        card = BusinessCard(row.jobTitle, row.company, row.phone, row.cardEmail, row.website, row.address, row.wechat)
            .takeUnless { it.isEmpty },
    )

    /**
     * Inverse of profile() for everything but the public key. The produced row is what gets
     * encoded, with every field written because of encodeDefaults.
     */
    fun profileRow(profile: UserProfile): ProfileRow {
        // A profile with no card is written with the fields of a default BusinessCard. This
        // mirrors profile() reading an empty card back as null.
        val card = profile.card ?: BusinessCard()
        // publicKey is not passed, so the row carries its null default for that column.
        return ProfileRow(
            id = profile.user.id,
            displayName = profile.user.displayName,
            email = profile.user.email,
            avatarB64 = profile.avatarBase64,
            jobTitle = card.jobTitle,
            company = card.company,
            phone = card.phone,
            cardEmail = card.email,
            website = card.website,
            address = card.address,
            wechat = card.wechat,
            pauseSharing = profile.sharingPolicy.pauseSharing,
            allowApprovedFriends = profile.sharingPolicy.allowApprovedFriends,
            allowTemporaryInvites = profile.sharingPolicy.allowTemporaryInvites,
            createdAt = seconds(profile.createdAt),
        )
    }

    /** The profile's public key, or null when it is absent or not base64. */
    fun publicKey(row: ProfileRow): ByteArray? = row.publicKey?.let { runCatching { it.fromBase64() }.getOrNull() }

    /**
     * The row's pair_id becomes the model's id. Both time fields go through millis, keeping a null
     * expiry as null.
     */
    fun friendship(row: FriendshipRow): Friendship = Friendship(
        id = row.pairId,
        userA = row.userA,
        userB = row.userB,
        createdAt = millis(row.createdAt),
        expiresAt = row.expiresAt?.let(::millis),
        createdBy = row.createdBy,
        approved = row.approved,
    )

    /**
     * Every time field is converted with millis, and a null friendship expiry stays null.
     */
    fun invite(row: InviteRow): Invite = Invite(
        id = row.id,
        fromUserId = row.fromUserId,
        createdAt = millis(row.createdAt),
        inviteExpiresAt = millis(row.inviteExpiresAt),
        friendshipExpiresAt = row.friendshipExpiresAt?.let(::millis),
        status = row.status,
        acceptedByUserId = row.acceptedByUserId,
    )

    /**
     * Inverse of invite(). A value that went through invite() comes back to the same seconds up to
     * millisecond rounding.
     */
    fun inviteRow(invite: Invite): InviteRow = InviteRow(
        id = invite.id,
        fromUserId = invite.fromUserId,
        createdAt = seconds(invite.createdAt),
        inviteExpiresAt = seconds(invite.inviteExpiresAt),
        friendshipExpiresAt = invite.friendshipExpiresAt?.let(::seconds),
        status = invite.status,
        acceptedByUserId = invite.acceptedByUserId,
    )

    /** Null when a key or the ciphertext is not base64. */
    fun encryptedLocation(row: LocationRow): EncryptedLocation? = runCatching {
        // Each fromBase64 call runs inside runCatching. A single wrapped key that fails to decode
        // makes the whole location null, not just that entry.
        EncryptedLocation(
            userId = row.userId,
            timestamp = millis(row.capturedAt),
            senderPublicKey = row.senderPublicKey.fromBase64(),
            ciphertext = row.ciphertext.fromBase64(),
            wrappedKeys = row.wrappedKeys.mapValues { it.value.fromBase64() },
        )
    }.getOrNull()

    /**
     * updatedAt is stamped from this device's clock when the row is built. capturedAt keeps the
     * location's own timestamp.
     */
    fun locationRow(location: EncryptedLocation): LocationRow = LocationRow(
        userId = location.userId,
        senderPublicKey = location.senderPublicKey.toBase64(),
        ciphertext = location.ciphertext.toBase64(),
        wrappedKeys = location.wrappedKeys.mapValues { it.value.toBase64() },
        capturedAt = seconds(location.timestamp),
        updatedAt = seconds(System.currentTimeMillis()),
    )

    /**
     * Arguments are positional, in the order id, owner, name, share flag, created time.
     */
    fun cardGroup(row: CardGroupRow): CardGroup =
        CardGroup(row.id, row.ownerId, row.name, row.shareLocation, millis(row.createdAt))

    /**
     * Inverse of cardGroup(): createdAt is converted back from milliseconds to seconds.
     */
    fun cardGroupRow(group: CardGroup): CardGroupRow =
        CardGroupRow(group.id, group.ownerId, group.name, group.shareLocation, seconds(group.createdAt))
}
