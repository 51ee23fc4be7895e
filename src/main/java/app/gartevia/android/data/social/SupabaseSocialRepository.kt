/*
 * Keeps the signed-in user's social state (profiles, friendships, sent invites, decrypted
 * locations, nicknames, card groups, blocks and per-friend sharing flags) in StateFlows and
 * private maps. The state is first filled from LocalCache and then replaced every 6 seconds by
 * Supabase REST reads. User actions change the local state first and then send the change to the
 * server on a background IO scope, where failures are dropped. The own location is sealed with
 * LocationCrypto to keys resolved from the current recipient set. The last intended recipient ids
 * and the sealed key map are remembered, so any action that changes who may see the location
 * reseals and re-uploads the last own snapshot. start must record a user before
 * currentUserId-dependent calls do anything, and stop clears both memory and cache.
 */
package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.crypto.fromBase64
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.AppUser
import app.gartevia.android.model.BlockedUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.EncryptedLocation
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The live [SocialRepository] backed by Supabase.
 */
class SupabaseSocialRepository(
    internal val client: SupabaseClient,
    // We cache
    // the last-known state locally and render it immediately on next launch, then refresh
    // over the network in the background.
    private val cache: LocalCache,
    private val deviceKeyStore: DeviceKeyStore,
    private val pushService: PushService
) : SocialRepository {

    /**
     * User id to profile; refresh replaces the whole map with the rows for the local user and
     * current friends only, so a removed friend's profile disappears on the next refresh.
     */
    private val _profiles = MutableStateFlow<Map<String, UserProfile>>(emptyMap())
    override val profiles: StateFlow<Map<String, UserProfile>> = _profiles.asStateFlow()

    /**
     * Replaced wholesale by refresh; between refreshes it is edited locally by accept, approve,
     * remove and block.
     */
    private val _friendships = MutableStateFlow<List<Friendship>>(emptyList())
    override val friendships: StateFlow<List<Friendship>> = _friendships.asStateFlow()

    /**
     * Holds only invites sent by the local user, because refresh filters on from_user_id;
     * createInvite appends to it.
     */
    private val _invites = MutableStateFlow<List<Invite>>(emptyList())
    override val invites: StateFlow<List<Invite>> = _invites.asStateFlow()

    /**
     * User id to decrypted snapshot, including the local user's own entry, which sealOwnLocation
     * writes before any upload.
     */
    private val _locations = MutableStateFlow<Map<String, LocationSnapshot>>(emptyMap())
    override val locations: StateFlow<Map<String, LocationSnapshot>> = _locations.asStateFlow()

    // Per-user nicknames, keyed by user id.
    private val _nicknames = MutableStateFlow<Map<String, String>>(emptyMap())
    override val nicknames: StateFlow<Map<String, String>> = _nicknames.asStateFlow()

    // Card groups of the local user.
    private val _cardGroups = MutableStateFlow<List<CardGroup>>(emptyList())
    override val cardGroups: StateFlow<List<CardGroup>> = _cardGroups.asStateFlow()

    // Friend id -> ids of the card groups that friend belongs to.
    private var cardGroupIdsByFriend: Map<String, Set<String>> = emptyMap()

    // Per-friend location-sharing flag; friends without an entry are allowed.
    private var locationSharePermissions: Map<String, Boolean> = emptyMap()

    // Blocked user id to the display name captured at block time (null if none was given).
    private var blockedById: Map<String, String?> = emptyMap()

    // User id -> public key bytes.
    private var publicKeys: Map<String, ByteArray> = emptyMap()

    // User id -> device public keys.
    private var deviceKeysByUser: Map<String, List<ByteArray>> = emptyMap()

    // Last-sent recipient set.
    private var lastIntendedRecipientIds: Set<String> = emptySet()

    // Sealed data from the last send, keyed by recipient id.
    private var lastSealedRecipients: Map<String, ByteArray> = emptyMap()

    /**
     * Set by start and publishLocationNow and cleared by stop; onDeviceKeyChanged,
     * handleResealPush and reportUser do nothing while it is null.
     */
    private var currentUserId: String? = null

    // Last known location snapshot of the local user.
    private var lastOwnSnapshot: LocationSnapshot? = null

    // Reset on stop and on device key change so the own profile gets ensured again.
    private var didEnsureOwnProfile: Boolean = false

    /**
     * The one polling coroutine; start checks isActive on it so repeated calls never run two
     * loops.
     */
    private var pollJob: Job? = null
    /**
     * The SupervisorJob keeps one failing background upload from cancelling the poll loop or other
     * launched work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Begin background refresh for [userId]. Does nothing more than record the user
     * while a poll loop is already active.
     */
    override fun start(userId: String) {
        currentUserId = userId
        if (pollJob?.isActive == true) return

        // Render last-known state immediately, the UI shouldn't be empty on launch
        // while the first refresh runs.
        cache.load(userId)?.let { loaded ->
            _profiles.value = loaded.profiles
            _friendships.value = loaded.friendships
            _invites.value = loaded.invites
            _locations.value = loaded.locations
            // Seeding the own snapshot from cache lets the recipient-change checks reseal a
            // location before any new fix arrives.
            lastOwnSnapshot = loaded.locations[userId]
        }

        // A CancellationException raised inside refresh is caught below, but the following delay
        // throws it again outside the try, which is what ends the loop after cancel.
        pollJob = scope.launch {
            // Refresh every 6 seconds until the job is cancelled.
            while (true) {
                try {
                    refresh(userId)
                } catch (e: Throwable) {
                    // Swallow, the cached state stays on screen and we retry next tick.
                }
                delay(6000L)
            }
        }
    }

    /** The device key changed: clear the own-profile guard and refresh once.
     *  Errors are ignored. */
    override suspend fun onDeviceKeyChanged() {
        val userId = currentUserId ?: return
        // Clearing the guard makes the next refresh redo the profile key check, device key
        // registration and reseal broadcast using the new key.
        didEnsureOwnProfile = false
        runCatching { refresh(userId) }
    }

    /** Refresh once right away after a reseal push. Errors are ignored. */
    override suspend fun handleResealPush() {
        val userId = currentUserId ?: return
        runCatching { refresh(userId) }
    }

    /** Cancel background work and clear all state and the local cache. */
    override fun stop() {
        pollJob?.cancel()
        pollJob = null
        currentUserId = null
        didEnsureOwnProfile = false
        _profiles.value = emptyMap()
        _friendships.value = emptyList()
        _invites.value = emptyList()
        _locations.value = emptyMap()
        _nicknames.value = emptyMap()
        _cardGroups.value = emptyList()
        cardGroupIdsByFriend = emptyMap()
        locationSharePermissions = emptyMap()
        blockedById = emptyMap()
        publicKeys = emptyMap()
        deviceKeysByUser = emptyMap()
        lastOwnSnapshot = null
        lastIntendedRecipientIds = emptySet()
        lastSealedRecipients = emptyMap()
        // The persisted copy is cleared as well, so a later start has no earlier data to render.
        cache.clear()
    }

    /**
     * Friendships, profiles and invites are required: if any of those reads or decodes throws,
     * refresh aborts before publishing anything and the poll loop retries. Every other read is
     * optional. New values are published only after all reads finish, so observers see one batch
     * instead of a mix of old and new tables. The refresh ends by saving the cache and checking
     * whether the own location must be resealed.
     */
    private suspend fun refresh(me: String) {
        // Once per session: ensure our own profile row, register this device's key
        // (best-effort), and broadcast a reseal if our key changed.
        if (!didEnsureOwnProfile) {
            // If ensureOwnProfile throws, the guard stays false and the whole block runs again on
            // the next tick. Key registration failures are swallowed.
            ensureOwnProfile(me); runCatching { registerOwnDeviceKey(me) }; broadcastResealIfKeyChanged(me)
            didEnsureOwnProfile = true
        }

        // The PostgREST "or" filter returns rows where the local user is on either side of the
        // pair.
        val friendships = SupabaseCodec.json.decodeFromString(
            ListSerializer(SupabaseCodec.FriendshipRow.serializer()),
            client.rest("GET", "friendships", query = mapOf("or" to "(user_a.eq.$me,user_b.eq.$me)")),
        ).map { SupabaseCodec.friendship(it) }
        val friendIds = friendships.map { it.otherParticipant(me) }
        // Example: me "u1" with friends "u2" and "u3" gives "u1,u2,u3", which feeds every in.(...)
        // filter below. With no friends, it is just "u1".
        val ids = (listOf(me) + friendIds).joinToString(",")

        val profileRows = SupabaseCodec.json.decodeFromString(
            ListSerializer(SupabaseCodec.ProfileRow.serializer()),
            client.rest("GET", "profiles", query = mapOf("id" to "in.($ids)")),
        )
        // If the server returned duplicate ids, the last row wins.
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

        _friendships.value = friendships
        _profiles.value = profiles
        _invites.value = invites
        // Rebuilt from profile rows on each refresh. A user whose row has no decodable key gets no
        // entry here and is unresolved in sealingRecipients unless they have device keys.
        publicKeys = profileRows.mapNotNull { row -> SupabaseCodec.publicKey(row)?.let { row.id to it } }.toMap()
        // When the read succeeds, the map is replaced by user id to key bytes, grouped in row
        // order. Users with no rows simply have no entry.
        if (deviceKeyRows != null) deviceKeysByUser = deviceKeyRows.mapNotNull {
            // One malformed base64 row should not wipe the remaining members' keys.
            runCatching { it.userId to it.publicKey.fromBase64() }.getOrNull()
        }.groupBy({ it.first }, { it.second })
        // Only replaced when the read succeeded, so a failed blocks read keeps the previous block
        // list.
        if (blockRows != null) blockedById = blockRows.associate { it.blockedId to it.blockedName }
        if (nicknameRows != null) _nicknames.value = nicknameRows.associate { it.friendId to it.nickname }
        // viewerId to canView; a friend without a row keeps the default of allowed.
        if (permissionRows != null) locationSharePermissions = permissionRows.associate { it.viewerId to it.canView }
        // Sorting by name and then by id gives groups with equal names a stable order across
        // refreshes.
        if (cardGroupRows != null) _cardGroups.value = cardGroupRows
            .map { SupabaseCodec.cardGroup(it) }
            .sortedWith(compareBy<CardGroup> { it.name }.thenBy { it.id })
        // LinkedHashSet keeps the groups in the order the rows came back.
        if (memberRows != null) cardGroupIdsByFriend = memberRows
            .groupBy { it.friendId }
            .mapValues { (_, rows) -> rows.mapTo(LinkedHashSet()) { it.groupId } }

        // Rows that fail to decrypt keep their previous snapshot; rows without one are dropped.
        if (locationRows != null) {
            // Kept so a row that fails to decrypt can fall back to the snapshot shown before.
            val previous = _locations.value
            val mapped = LinkedHashMap<String, LocationSnapshot>()
            for (row in locationRows) {
                val encrypted = SupabaseCodec.encryptedLocation(row) ?: continue
                val snapshot = decrypt(encrypted, me) ?: previous[encrypted.userId]
                    ?: continue
                // Example: if u2's row fails to decrypt but u2 had a snapshot before, the old one
                // is kept. If u3's row fails and u3 had none, u3 is left out. Users with no row at
                // all are dropped from the map.
                mapped[encrypted.userId] = snapshot
                // Only the first own snapshot is remembered.
                if (encrypted.userId == me && lastOwnSnapshot == null) lastOwnSnapshot = snapshot
            }
            _locations.value = mapped
            // The cache gets the freshly fetched data and the new location map.
            cache.save(me, profiles, friendships, invites, mapped)
        } else {
            // When the location read failed, the in-memory locations are saved unchanged alongside
            // the fresh profiles, friendships and invites.
            cache.save(me, profiles, friendships, invites, _locations.value)
        }
        // Republish our location if the set of recipients changed.
        republishLocationIfRecipientsChanged(me)
    }

    /**
     * The GET is not wrapped, so a network error propagates and aborts refresh. A body that fails
     * to decode is treated like no row, and the insert branch runs.
     */
    private suspend fun ensureOwnProfile(me: String) {
        val text = client.rest("GET", "profiles", mapOf("id" to "eq.$me"))
        val rows = runCatching {
            SupabaseCodec.json.decodeFromString(ListSerializer(SupabaseCodec.ProfileRow.serializer()), text)
        }.getOrDefault(emptyList())
        if (rows.isEmpty()) {
            val email = client.session?.email.orEmpty()
            // The display name is the part of the email before "@" with its first character
            // uppercased. If the email has no "@", the whole string is used. A missing session or
            // an empty local part gives "Friend".
            val name = email.substringBefore("@")
                .replaceFirstChar { it.uppercase() }
                .ifEmpty { "Friend" }
            val profile = UserProfile(AppUser(me, email, name), createdAt = System.currentTimeMillis())
            val insert = SupabaseCodec.profileRow(profile)
                .copy(id = me, publicKey = deviceKeyStore.publicKeyData().toBase64())
            client.rest(
                "POST",
                "profiles",
                body = SupabaseCodec.json.encodeToString(SupabaseCodec.ProfileRow.serializer(), insert),
            )
            return
        }
        // row exists: refresh our public key if it drifted (e.g. new keypair / new device)
        if (rows[0].publicKey != deviceKeyStore.publicKeyData().toBase64()) {
            patchOwnProfile(me, mapOf("public_key" to deviceKeyStore.publicKeyData().toBase64()))
        }
    }

    /**
     * Upserts this device's public key into `device_keys`; resolution=merge-duplicates
     * makes repeated calls idempotent.
     */
    private suspend fun registerOwnDeviceKey(me: String) {
        // Both timestamp fields are set to the current time in fractional seconds.
        val row = SupabaseCodec.DeviceKeyRow(
            deviceKeyStore.deviceId(me),
            me,
            deviceKeyStore.publicKeyData().toBase64(),
            "android",
            System.currentTimeMillis() / 1000.0,
            System.currentTimeMillis() / 1000.0,
        )
        client.rest(
            "POST",
            "device_keys",
            body = SupabaseCodec.json.encodeToString(SupabaseCodec.DeviceKeyRow.serializer(), row),
            prefer = "resolution=merge-duplicates",
        )
    }

    /**
     * Asks contacts to reseal to our current key when the device key store reports
     * that a reseal broadcast is due.
     */
    private fun broadcastResealIfKeyChanged(me: String) {
        // The key store alone decides whether a broadcast is due. The push runs on the scope so
        // refresh does not wait for it.
        if (!deviceKeyStore.shouldBroadcastReseal(me)) return
        scope.launch { pushService.requestReseal() }
    }

    /** Patches the given string fields on the own profile row. */
    private suspend fun patchOwnProfile(me: String, fields: Map<String, String>) {
        // Every value is written as a JSON string.
        val payload = buildJsonObject {
            for ((k, v) in fields) put(k, v)
        }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$me"), payload.toString())
    }

    override suspend fun updateMyDisplayName(name: String, userId: String) {
        // Returns without any server call when the profile has not been loaded yet.
        val me = _profiles.value[userId] ?: return
        // The local profile changes before the PATCH. If the PATCH throws, the exception reaches
        // the caller but the local name stays changed until the next refresh.
        _profiles.value += userId to me.copy(user = me.user.copy(displayName = name))
        val payload = buildJsonObject { put("display_name", name) }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
    }

    override suspend fun updateMyCard(card: BusinessCard, userId: String) {
        val me = _profiles.value[userId] ?: return
        // An empty card is stored locally as null, while all seven card fields are still sent to
        // the server.
        _profiles.value += userId to me.copy(card = card.takeUnless { it.isEmpty })
        val payload = buildJsonObject {
            put("job_title", card.jobTitle)
            put("company", card.company)
            put("phone", card.phone)
            put("card_email", card.email)
            put("website", card.website)
            put("address", card.address)
            put("wechat", card.wechat)
        }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
    }

    /**
     * Not suspending: the local update is immediate and the PATCH runs in the background with
     * errors dropped.
     */
    override fun updateMyAvatar(base64Jpeg: String?, userId: String) {
        val me = _profiles.value[userId] ?: return
        _profiles.value += userId to me.copy(avatarBase64 = base64Jpeg)
        scope.launch {
            runCatching {
                // A null base64Jpeg is written as JSON null.
                val payload = buildJsonObject { put("avatar_b64", base64Jpeg) }
                client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
            }
        }
    }

    /**
     * Friends without a stored flag count as allowed.
     */
    override fun locationSharingAllowed(friendId: String): Boolean =
        locationSharePermissions[friendId] ?: true

    /**
     * Reads the server directly instead of using blockedById. A request or decode failure returns
     * an empty list, which looks the same as having no blocks.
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
        // Blocking oneself is ignored.
        if (friendId == userId) return
        blockedById = blockedById + (friendId to name)
        val id = Friendship.makeId(userId, friendId)
        _friendships.value = _friendships.value.filter { it.id != id }
        // The friendship and the friend's location are removed locally at once, without waiting
        // for the server.
        _locations.value = _locations.value - friendId
        // blockedById is updated first, so intendedRecipientIds already leaves this user out when
        // the republish check runs.
        republishLocationIfRecipientsChanged(userId)

        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("p_user_id", friendId)
                    // A missing name is sent as explicit JSON null instead of being omitted.
                    if (name == null) put("p_name", JsonNull) else put("p_name", name)
                }.toString()
                client.rest("POST", "rpc/block_user", body = body)
            }
        }
    }

    override fun unblockUser(userId: String, friendId: String) {
        // Only the block entry is removed; friendship and location return only if the server still
        // has them on a later refresh.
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
        // Copied into a local so the launched coroutine uses this id even if stop clears the
        // field.
        val currentUserId = this.currentUserId
        if (currentUserId == null || reportedUserId == currentUserId) return
        // A null content stays null; longer text is cut to its first 4000 characters.
        val trimmedContent = content?.take(4000)
        scope.launch { sendUserReport(currentUserId, reportedUserId, messageId, trimmedContent) }
    }

    // A blank nickname clears the stored one.
    override fun updateNickname(nickname: String, userId: String, friendId: String) {
        // A whitespace-only nickname trims to empty and takes the delete path, both locally and in
        // saveNickname.
        val name = nickname.trim()
        _nicknames.value =
            if (name.isEmpty()) _nicknames.value - friendId
            else _nicknames.value + (friendId to name)
        scope.launch { saveNickname(name, userId, friendId) }
    }

    override fun cardGroupIds(friendId: String): Set<String> =
        cardGroupIdsByFriend[friendId].orEmpty()

    // Create a custom card group (shares location by default) — same optimistic-then-
    // server pattern as `blockUser`.
    override fun createCardGroup(name: String, userId: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The id is "card_group_" followed by a lowercased random UUID.
        val id = "card_group_${UUID.randomUUID().toString().lowercase()}"
        // New groups are created with location sharing turned on.
        val group = CardGroup(id, userId, trimmed, true, System.currentTimeMillis())
        // Sorted by name only here; the next refresh reorders by name and then id.
        _cardGroups.value = (_cardGroups.value + group).sortedBy { it.name }
        scope.launch { uploadCardGroup(group) }
    }

    // Only the owner can change a group's sharing flag; friends in the group get their
    // location sharing recomputed.
    override fun updateCardGroupSharing(groupId: String, shareLocation: Boolean, userId: String) {
        // Nothing happens unless the group exists locally and is owned by userId.
        val group = _cardGroups.value
            .firstOrNull { it.id == groupId && it.ownerId == userId }
            ?: return
        _cardGroups.value =
            _cardGroups.value.map { if (it.id == groupId) it.copy(shareLocation = shareLocation) else it }
        // These are the friends whose membership set contains this group.
        val affectedFriendIds = cardGroupIdsByFriend.filterValues { it.contains(groupId) }.keys
        // Each affected friend's sharing flag is recomputed from all of their groups, which
        // overwrites any flag set for that friend directly.
        for (friendId in affectedFriendIds) updateLocationSharingFromGroups(userId, friendId)
        scope.launch {
            runCatching {
                val body = buildJsonObject {
                    put("share_location", shareLocation)
                }.toString()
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

    override fun updateCardGroupMembership(groupId: String, isMember: Boolean, userId: String, friendId: String) {
        // Nothing happens unless the group exists locally and is owned by userId.
        if (_cardGroups.value.none { it.id == groupId && it.ownerId == userId }) return
        var next = cardGroupIdsByFriend[friendId] ?: emptySet()
        next = if (isMember) next + groupId else next - groupId
        cardGroupIdsByFriend = cardGroupIdsByFriend + (friendId to next)
        // If the friend is left in no group, the recompute returns early and the friend keeps the
        // previous sharing flag.
        updateLocationSharingFromGroups(userId, friendId)
        scope.launch { saveCardGroupMembership(isMember, userId, groupId, friendId) }
    }

    override fun updateLocationSharingAllowed(allowed: Boolean, userId: String, friendId: String) {
        setLocationSharingAllowed(allowed, userId, friendId)
    }

    /**
     * A friend is allowed if any of their groups shares location. Example: groups A (share false)
     * and B (share true) give true. Group ids missing from _cardGroups count as not sharing.
     */
    private fun updateLocationSharingFromGroups(userId: String, friendId: String) {
        val groupIds = cardGroupIdsByFriend[friendId] ?: emptySet()
        if (groupIds.isEmpty()) return
        val allowed = groupIds.any { gid ->
            _cardGroups.value.firstOrNull { it.id == gid }?.shareLocation == true
        }
        setLocationSharingAllowed(allowed, userId, friendId)
    }

    private fun setLocationSharingAllowed(allowed: Boolean, userId: String, friendId: String) {
        // The local flag changes first so the republish check just below sees it, and the server
        // save follows in the background.
        locationSharePermissions = locationSharePermissions + (friendId to allowed)
        republishLocationIfRecipientsChanged(userId)
        scope.launch { saveLocationSharingAllowed(userId, friendId, allowed) }
    }

    /**
     * A missing row, a false value or any request or decode failure all give false.
     */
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
            ).firstOrNull()?.preferNicknames == true
        } catch (e: Exception) { false }

    override fun setPreferNicknameAlerts(userId: String, preferNicknames: Boolean) {
        scope.launch { savePreferNicknameAlerts(userId, preferNicknames) }
    }

    override suspend fun updateMySharingPolicy(policy: SharingPolicy, userId: String) {
        val current = _profiles.value[userId] ?: return
        _profiles.value = _profiles.value + (userId to current.copy(sharingPolicy = policy))
        republishLocationIfRecipientsChanged(userId)
        // Booleans interpolate as the JSON literals true and false.
        val body = "{\"pause_sharing\":${policy.pauseSharing},\"allow_approved_friends\":${policy.allowApprovedFriends},\"allow_temporary_invites\":${policy.allowTemporaryInvites}}"
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), body)
    }

    /**
     * The invite is returned and shown locally right away, before the upload finishes.
     */
    override fun createInvite(fromUserId: String, inviteExpiresAt: Long, friendshipExpiresAt: Long?): Invite {
        val invite = Invite.make(fromUserId, inviteExpiresAt, friendshipExpiresAt)
        _invites.value = _invites.value + invite
        scope.launch { uploadInvite(invite) }
        return invite
    }

    override fun deleteInvite(id: String, fromUserId: String) {
        val invite = _invites.value.firstOrNull { it.id == id }
        // Only an invite known locally and owned by someone else is refused. An unknown id is
        // still filtered and a DELETE is sent.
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

    /**
     * Any failure in the request, the decode or the mapping returns null. An empty result array
     * also gives null.
     */
    private suspend fun callInviteRpc(
        function: String,
        inviteId: String,
        extraParams: Map<String, Any?> = emptyMap(),
        approved: Boolean = false
    ): Invite? {
        // The id is trimmed before being sent as p_invite_id.
        val cleanId = inviteId.trim()
        return try {
            val body = buildJsonObject {
                put("p_invite_id", cleanId)
                for ((k, v) in extraParams) {
                    // Boolean and String values keep their JSON types. Anything else, null
                    // included, is sent as the string from toString.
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
            val invite = SupabaseCodec.invite(row)

            // Only acceptance adds a local friendship, built with the inviter as userA and the
            // signed-in client user as userB. Decline changes no local state.
            if (function == "accept_invite") {
                val userId = client.userId
                if (userId != null) {
                    val fs = Friendship(
                        id = Friendship.makeId(invite.fromUserId, userId),
                        userA = invite.fromUserId,
                        userB = userId,
                        createdAt = System.currentTimeMillis(),
                        expiresAt = invite.friendshipExpiresAt,
                        createdBy = invite.fromUserId,
                        approved = approved
                    )
                    // Any existing entry with the same pair id is replaced, so accepting twice
                    // keeps one friendship.
                    _friendships.value = _friendships.value.filter { it.id != fs.id } + fs
                }
            }
            invite
        } catch (e: Exception) { null }
    }

    /** Approve friendship in local state and on the Supabase backend. */
    override fun approveConnection(userId: String, friendId: String) {
        val id = Friendship.makeId(userId, friendId)
        // Only the matching pair is marked approved; if it is not loaded, nothing changes locally
        // but the RPC is still sent.
        _friendships.value = _friendships.value.map { f ->
            if (f.id == id) f.copy(approved = true)
            else f
        }
        // Approval can add a recipient, so republish if the recipient set changed.
        republishLocationIfRecipientsChanged(userId)
        scope.launch {
            runCatching {
                val body = buildJsonObject { put("p_pair_id", id) }.toString()
                client.rest("POST", "rpc/approve_friendship", body = body)
            }
        }
    }

    /** Remove friendship from local state and Supabase backend. */
    override fun removeFriendship(userId: String, friendId: String) {
        val id = Friendship.makeId(userId, friendId)
        _friendships.value = _friendships.value.filter { it.id != id }
        // The former friend's location is removed locally as well as the friendship.
        _locations.value = _locations.value - friendId
        // Removing a connection must republish immediately so the former friend is no longer a recipient.
        republishLocationIfRecipientsChanged(userId)
        scope.launch {
            runCatching {
                client.rest("DELETE", "friendships", query = mapOf("pair_id" to "eq.$id"))
            }
        }
    }

    /**
     * UUIDs allowed to receive this owner's next location. Pause + visibility plus the
     * recipient's own location-sharing preference: blocked friends and friends who switched
     * sharing off are left out. The owner is always included for own devices.
     */
    private fun intendedRecipientIds(ownerId: String): Set<String> {
        // The owner is added first, so the set is never empty.
        val recipients = mutableSetOf(ownerId)
        val policy = _profiles.value[ownerId]?.sharingPolicy ?: SharingPolicy.defaults
        // While sharing is paused, the owner's own devices are the only recipients.
        if (policy.pauseSharing) return recipients
        _friendships.value.forEach { friendship ->
            if (friendship.userA != ownerId && friendship.userB != ownerId) return@forEach
            val viewerId = friendship.otherParticipant(ownerId)
            // Blocked users are excluded, whatever the policy or flags say.
            if (blockedById.containsKey(viewerId)) return@forEach
            // SharingVisibility decides from the policy and friendship, and the per-friend flag
            // can only remove a viewer: null counts as allowed.
            if (SharingVisibility.canViewerSeeLocation(ownerId, policy, friendship) &&
                locationSharePermissions[viewerId] != false
            ) recipients.add(viewerId)
        }
        return recipients
    }

    /**
     * Split [intended] recipients into the fan-out keys they should be sealed to and the
     * UUIDs discovery could not resolve. Own-device keys are always included.
     */
    private fun sealingRecipients(
        intended: Set<String>,
        ownerId: String,
    ): Pair<Map<String, ByteArray>, List<String>> {
        // Example: a friend u2 with profile key K and device key D1 adds "u2"→K, base64(K)→K and
        // base64(D1)→D1. The owner adds their current key and each of their registered device keys
        // by base64 only.
        val allowedKeys = mutableMapOf<String, ByteArray>()
        val unknownUserIds = mutableListOf<String>()
        intended.forEach { userId ->
            if (userId == ownerId) {
                val own = deviceKeyStore.publicKeyData()
                allowedKeys[own.toBase64()] = own
                deviceKeysByUser[ownerId].orEmpty().forEach { raw -> allowedKeys[raw.toBase64()] = raw }
                return@forEach
            }
            val key = publicKeys[userId]
            var resolved = false
            if (key != null) {
                allowedKeys[userId] = key
                allowedKeys[key.toBase64()] = key
                resolved = true
            }
            deviceKeysByUser[userId].orEmpty().forEach { raw ->
                allowedKeys[raw.toBase64()] = raw
                resolved = true
            }
            // A recipient with neither a profile key nor a device key is reported as unresolved so
            // it can be fetched later.
            if (!resolved) unknownUserIds.add(userId)
        }
        return allowedKeys to unknownUserIds
    }

    /** Seal the snapshot for its current recipients and upload it in the background. */
    override fun upsertLocation(snapshot: LocationSnapshot) {
        // Sealing runs on the caller's thread; only the upload is moved to the background. A
        // failed seal means nothing is uploaded.
        val sealed = sealOwnLocation(snapshot) ?: return
        scope.launch { uploadSealedLocation(sealed, snapshot.userId) }
    }

    /**
     * Publish a fix immediately on the calling coroutine. Profile and recipient caches are
     * refreshed first so the envelope honors the current privacy policy.
     */
    override suspend fun publishLocationNow(snapshot: LocationSnapshot) {
        val me = snapshot.userId
        // Recording these before refresh means refresh's closing republish check may already start
        // a background upload of this same snapshot ahead of the direct upload below.
        currentUserId = me
        lastOwnSnapshot = snapshot
        try {
            refresh(me)
        } catch (e: Exception) {
            // If refresh fails, nothing is sealed or uploaded.
            return
        }
        val sealed = sealOwnLocation(snapshot) ?: return
        uploadSealedLocation(sealed, me)
    }

    /** A sealed own location plus the recipient user IDs key discovery could not resolve. */
    private class SealedOwnLocation(
        /** Server representation: ciphertext plus public sender/wrapped-key envelope. */
        val row: EncryptedLocation,
        val missingKeyIds: List<String>,
    )

    /**
     * Returns null, without touching any state, when sealing throws.
     */
    private fun sealOwnLocation(snapshot: LocationSnapshot): SealedOwnLocation? {
        val me = snapshot.userId
        // UUIDs allowed to receive, and a fan-out map of all resolved encryption keys, keyed by
        // base64 public key (and additionally by user ID for friends).
        val intended = intendedRecipientIds(me)
        val (recipients, missingKeyIds) = sealingRecipients(intended, me)
        val coords = LocationCrypto.Coordinates(
            latitude = snapshot.latitude,
            longitude = snapshot.longitude,
            accuracy = snapshot.horizontalAccuracyMeters?.toDouble(),
        )
        val sealed = try {
            // The identity private key signs or authenticates as sender, and the wrapped-key map
            // is built from the recipients map.
            LocationCrypto.seal(coords, deviceKeyStore.identityPrivateKey(), recipients)
        } catch (e: Exception) {
            return null
        }
        val row = EncryptedLocation(
            userId = me,
            timestamp = snapshot.timestamp,
            senderPublicKey = sealed.senderPublicKey,
            ciphertext = sealed.ciphertext,
            wrappedKeys = sealed.wrappedKeys,
        )
        // Show the owner's own location locally right away.
        _locations.value = _locations.value + (me to snapshot)
        lastOwnSnapshot = snapshot
        // Remember what this snapshot was sealed to so a recipient change can trigger a republish.
        lastSealedRecipients = recipients
        lastIntendedRecipientIds = intended
        return SealedOwnLocation(
            row = row,
            missingKeyIds = missingKeyIds,
        )
    }

    /**
     * Any request or parse failure, a missing "assetName" or a JSON null value gives null.
     */
    override suspend fun weatherAssetName(lat: Double, lon: Double): String? {
        return try {
            val body = buildJsonObject {
                put("lat", lat)
                put("lon", lon)
            }.toString()
            val response = client.functions("weather", body)
            SupabaseCodec.json.parseToJsonElement(response).jsonObject["assetName"]
                ?.jsonPrimitive
                ?.contentOrNull
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun uploadSealedLocation(sealed: SealedOwnLocation, ownerId: String) {
        // A failed upload is dropped silently, and the key fetch below still runs.
        runCatching {
            val row = SupabaseCodec.json.encodeToString(
                SupabaseCodec.LocationRow.serializer(),
                SupabaseCodec.locationRow(sealed.row),
            )
            client.rest(
                method = "POST",
                path = "locations",
                body = row,
                prefer = "resolution=merge-duplicates",
            )
        }
        // Recipients whose public keys were unknown get fetched, then the location is sealed again.
        if (sealed.missingKeyIds.isNotEmpty()) {
            fetchKeysAndReseal(sealed.missingKeyIds, ownerId)
        }
    }

    /**
     * Fetches only the ids that were missing. A failed request ends here, and ids still without
     * keys produce an empty list and no reseal.
     */
    private suspend fun fetchKeysAndReseal(ids: List<String>, ownerId: String) {
        val rows = try {
            val filter = ids.joinToString(",")
            val response = client.rest(
                method = "GET",
                path = "profiles",
                query = mapOf("id" to "in.($filter)", "select" to "id,public_key"),
            )
            SupabaseCodec.json.decodeFromString(ListSerializer(SupabaseCodec.ProfileRow.serializer()), response)
        } catch (e: Exception) {
            return
        }
        val fetched = rows.mapNotNull { row -> SupabaseCodec.publicKey(row)?.let { row.id to it } }
        if (fetched.isEmpty()) return

        val updated = publicKeys.toMutableMap()
        var changed = false
        for ((id, key) in fetched) {
            // ByteArray uses identity equality, so keys are compared by content; unchanged keys do
            // not count as changes.
            if (updated[id]?.contentEquals(key) == true) continue
            updated[id] = key
            changed = true
        }
        publicKeys = updated
        if (changed) {
            // The reseal only happens when at least one key is new or different, which stops a
            // fetch-and-reseal cycle once the keys settle. upsertLocation then picks up the
            // updated publicKeys.
            lastOwnSnapshot?.let { own -> if (own.userId == ownerId) upsertLocation(own) }
        }
    }

    private fun republishLocationIfRecipientsChanged(me: String) {
        val own = lastOwnSnapshot ?: return
        if (own.userId != me) return
        // Recomputed from the current profiles, friendships, blocks and flags.
        val intended = intendedRecipientIds(me)
        val sameIntended = intended == lastIntendedRecipientIds
        val sealingTarget = sealingRecipients(intended, me).first
        // Each current target entry must map to identical bytes from the last seal; entries that
        // only exist in the last map are not compared. Example: after refresh finds u2's first
        // key, the target has a new "u2" entry, so the location is resealed.
        val sameSealed = sealingTarget.all { (id, key) -> lastSealedRecipients[id]?.contentEquals(key) == true }
        if (!sameIntended || !sameSealed) {
            upsertLocation(own)
        }
    }

    /**
     * Returns null when no wrapped key opens the ciphertext with any local private key.
     */
    private fun decrypt(encrypted: EncryptedLocation, me: String): LocationSnapshot? {
        val keys = deviceKeyStore.decryptionKeys()
        // Keys wrapped for a device key id come first, then the key wrapped for the user id tried with every device key.
        val candidates = mutableListOf<Pair<ByteArray, ByteArray>>()
        for ((privateKey, keyID) in keys) {
            // Keys wrapped under this device's key ids are tried first.
            encrypted.wrappedKeys[keyID]?.let { candidates.add(it to privateKey) }
        }
        // A key wrapped under the user id is tried with each local private key in turn.
        encrypted.wrappedKeys[me]?.let { wrapped ->
            for ((privateKey, _) in keys) candidates.add(wrapped to privateKey)
        }
        var coords: LocationCrypto.Coordinates? = null
        for ((wrapped, privateKey) in candidates) {
            // Failed attempts are ignored; the first candidate that opens stops the loop.
            coords = runCatching {
                LocationCrypto.open(encrypted.ciphertext, wrapped, privateKey, encrypted.senderPublicKey)
            }.getOrNull()
            if (coords != null) break
        }
        val c = coords ?: return null
        // A failure while building the snapshot also gives null, so the refresh fallback applies.
        return try {
            LocationSnapshot(encrypted.userId, c.latitude, c.longitude, c.accuracy?.toFloat(), encrypted.timestamp)
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun savePreferNicknameAlerts(userId: String, preferNicknames: Boolean) {
        runCatching {
            // The timestamp is in fractional seconds; the upsert lets repeated saves replace the
            // row.
            val updatedAt = System.currentTimeMillis() / 1_000.0
            val row =
                SupabaseCodec.NotificationPreferenceRow(
                    userId = userId,
                    preferNicknames = preferNicknames,
                    updatedAt = updatedAt,
                )
            client.rest(
                method = "POST",
                path = "notification_preferences",
                body = SupabaseCodec.json.encodeToString(row),
                prefer = "resolution=merge-duplicates",
            )
        }
    }

    private suspend fun saveNickname(trimmed: String, userId: String, friendId: String) {
        runCatching {
            // An empty nickname deletes the stored row instead of saving an empty value.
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

    private suspend fun saveCardGroupMembership(
        isMember: Boolean,
        userId: String,
        groupId: String,
        friendId: String,
    ) {
        runCatching {
            // Adding a member upserts a row; removing one deletes the row that matches owner,
            // group and friend. Failures are dropped, so local and server state may differ until
            // the next refresh.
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
