package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.fromBase64
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * The live [SocialRepository] backed by Supabase.
 */
class SupabaseSocialRepository(
    private val client: SupabaseClient,
    private val cache: LocalCache,
) : SocialRepository {
    private var lastOwnSnapshot: LocationSnapshot? = null
    private var didEnsureOwnProfile = false

    private val _profiles = MutableStateFlow(emptyMap<String, UserProfile>())
    private val _friendships = MutableStateFlow(emptyList<Friendship>())
    private val _invites = MutableStateFlow(emptyList<Invite>())
    private val _locations = MutableStateFlow(emptyMap<String, LocationSnapshot>())
    private val _nicknames = MutableStateFlow(emptyMap<String, String>())
    private val _cardGroups = MutableStateFlow(emptyList<CardGroup>())
    /**
     * Null means never fetched successfully; an empty map means fetched with no rows.
     */
    private var cardGroupIdsByFriend: Map<String, Set<String>>? = null
    private var locationSharePermissions: Map<String, Boolean>? = null
    private var blockedById: Map<String, String>? = null
    // Public keys taken from the profile rows, by user id.
    private var publicKeys: Map<String, ByteArray>? = null
    // Every registered device key, by user id; null until fetched.
    private var deviceKeysByUser: Map<String, List<ByteArray>>? = null

    private suspend fun refresh(me: String) {
        // Once per session: ensure our own profile row, register this device's key
        // (best-effort), and broadcast a reseal if our key changed.
        if (!didEnsureOwnProfile) {
            // ensureOwnProfile and broadcastResealIfKeyChanged are not wrapped, so a throw from
            // either aborts the refresh before the flag is set and all three steps run again on
            // the next call.
            ensureOwnProfile(me); runCatching { registerOwnDeviceKey(me) }; broadcastResealIfKeyChanged(me)
            didEnsureOwnProfile = true
        }

        val friendships = SupabaseCodec.json.decodeFromString(
            ListSerializer(SupabaseCodec.FriendshipRow.serializer()),
            client.rest("GET", "friendships", query = mapOf("or" to "(user_a.eq.$me,user_b.eq.$me)")),
        ).map { SupabaseCodec.friendship(it) }
        val friendIds = friendships.map { it.otherParticipant(me) }
        // Our own id is always included, so the "in.(...)" filters below get at least one id and
        // our own profile, keys and location come back with the friends'.
        val ids = (listOf(me) + friendIds).joinToString(",")

        val profileRows = SupabaseCodec.json.decodeFromString(
            ListSerializer(SupabaseCodec.ProfileRow.serializer()),
            client.rest("GET", "profiles", query = mapOf("id" to "in.($ids)")),
        )
        val profiles = profileRows.associate { it.id to SupabaseCodec.profile(it) }

        val inviteRows = SupabaseCodec.json.decodeFromString(
            ListSerializer(SupabaseCodec.InviteRow.serializer()),
            client.rest("GET", "invites", query = mapOf("from_user_id" to "eq.$me")),
        )
        val invites = inviteRows.map { SupabaseCodec.invite(it) }

        // The remaining fetches are best-effort: a failed fetch yields null and leaves the
        // matching state unchanged.
        val deviceKeyRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.DeviceKeyRow.serializer()),
                client.rest("GET", "device_keys", query = mapOf("user_id" to "in.($ids)", "select" to "user_id,public_key")),
            )
        }.getOrNull()

        val locationRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.LocationRow.serializer()),
                client.rest("GET", "locations", query = mapOf("user_id" to "in.($ids)"), optional = true),
            )
        }.getOrNull()
        val blockRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.BlockRow.serializer()),
                client.rest(
                    "GET", "blocks",
                    query = mapOf("blocker_id" to "eq.$me", "select" to "blocker_id,blocked_id,blocked_name,created_at"),
                ),
            )
        }.getOrNull()
        val nicknameRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.ContactNicknameRow.serializer()),
                client.rest("GET", "contact_nicknames", query = mapOf("owner_id" to "eq.$me")),
            )
        }.getOrNull()
        val permissionRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.LocationSharePermissionRow.serializer()),
                client.rest("GET", "location_share_permissions", query = mapOf("owner_id" to "eq.$me")),
            )
        }.getOrNull()
        val cardGroupRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.CardGroupRow.serializer()),
                client.rest("GET", "card_groups", query = mapOf("owner_id" to "eq.$me")),
            )
        }.getOrNull()
        val memberRows = runCatching {
            SupabaseCodec.json.decodeFromString(
                ListSerializer(SupabaseCodec.CardGroupMemberRow.serializer()),
                client.rest("GET", "card_group_members", query = mapOf("owner_id" to "eq.$me")),
            )
        }.getOrNull()

        // State is written only after every fetch has run. A failure in the friendships, profiles
        // or invites fetch throws first and leaves all published state untouched.
        _friendships.value = friendships
        _profiles.value = profiles
        _invites.value = invites
        // Replaced on every refresh; profiles without a decodable key are left out.
        publicKeys = profileRows.mapNotNull { row -> SupabaseCodec.publicKey(row)?.let { row.id to it } }.toMap()
        // Users with no usable device key row are absent from the map, not mapped to an empty
        // list.
        if (deviceKeyRows != null) deviceKeysByUser = deviceKeyRows.mapNotNull {
            // One malformed base64 row should not wipe the remaining members' keys.
            runCatching { it.userId to fromBase64(it.publicKey) }.getOrNull()
        }.groupBy({ it.first }, { it.second })
        // With duplicate blocked ids, the last row wins.
        if (blockRows != null) blockedById = blockRows.associate { it.blockedId to it.blockedName }
        if (nicknameRows != null) _nicknames.value = nicknameRows.associate { it.friendId to it.nickname }
        if (permissionRows != null) locationSharePermissions = permissionRows.associate { it.viewerId to it.canView }
        if (cardGroupRows != null) _cardGroups.value = cardGroupRows
            .map { SupabaseCodec.cardGroup(it) }
            .sortedWith(compareBy<CardGroup> { it.name }.thenBy { it.id })
        if (memberRows != null) cardGroupIdsByFriend = memberRows
            .groupBy { it.friendId }
            .mapValues { (_, rows) -> rows.mapTo(LinkedHashSet()) { it.groupId } }

        // Rows that fail to decrypt keep their previous snapshot; rows without one are dropped.
        if (locationRows != null) {
            val previous = _locations.value
            val mapped = LinkedHashMap<String, LocationSnapshot>()
            for (row in locationRows) {
                val encrypted = SupabaseCodec.encryptedLocation(row) ?: continue
                // A failed decrypt falls back to the last snapshot held for that user; with none
                // held, the user is skipped.
                val snapshot = decrypt(encrypted, me) ?: previous[encrypted.userId]
                    ?: continue
                mapped[encrypted.userId] = snapshot
                // Only the first own snapshot is remembered.
                if (encrypted.userId == me && lastOwnSnapshot == null) lastOwnSnapshot = snapshot
            }
            // Replaces the whole map, so a user with no location row this time is removed even if
            // a snapshot was held before.
            _locations.value = mapped
            cache.save(me, profiles, friendships, invites, mapped)
        } else {
            // The cache still gets the current friendships and profiles when the location fetch
            // failed, paired with the locations already held.
            cache.save(me, profiles, friendships, invites, _locations.value)
        }
        // Republish our location if the set of recipients changed.
        republishLocationIfRecipientsChanged(me)
    }
}
