package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.EncryptedLocation
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseSocialRepository(
    private val client: SupabaseClient,
    private val deviceKeyStore: DeviceKeyStore,
) : SocialRepository {

    private var currentUserId: String? = null
    private var lastOwnSnapshot: LocationSnapshot? = null

    private val _profiles = MutableStateFlow<Map<String, UserProfile>>(emptyMap())
    private val _friendships = MutableStateFlow<List<Friendship>>(emptyList())
    private val _locations = MutableStateFlow<Map<String, LocationSnapshot>>(emptyMap())

    // friendId → their own locationSharingEnabled preference (defaults to true when absent).
    private var locationSharePermissions: Map<String, Boolean> = emptyMap()
    private var blockedById: Map<String, String> = emptyMap()
    private var publicKeys: Map<String, ByteArray> = emptyMap()
    private var deviceKeysByUser: Map<String, List<ByteArray>> = emptyMap()

    // What the last own snapshot was sealed to.
    private var lastIntendedRecipientIds: Set<String>? = null
    private var lastSealedRecipients: Map<String, ByteArray>? = null

    /**
     * With a SupervisorJob, one failed background upload does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Approve friendship in local state and on the Supabase backend. */
    override fun approveConnection(userId: String, friendId: String) {
        val id = Friendship.makeId(userId, friendId)
        // Only the friendship with the matching pair ID changes. An unknown ID leaves the list as
        // it is.
        _friendships.value = _friendships.value.map { f ->
            if (f.id == id) f.copy(approved = true)
            else f
        }
        // Approval can add a recipient, so republish if the recipient set changed.
        republishLocationIfRecipientsChanged(userId)
        // Backend errors are swallowed, and the local approval is not rolled back if the call
        // fails.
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
        // The removed friend's cached location is dropped together with the friendship.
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
        // The owner is added first, so the set is never empty and a paused owner still seals to
        // their own devices.
        val recipients = mutableSetOf(ownerId)
        val policy = _profiles.value[ownerId]?.sharingPolicy ?: SharingPolicy.defaults
        // Pausing short-circuits every friendship check, leaving only the owner.
        if (policy.pauseSharing) return recipients
        _friendships.value.forEach { friendship ->
            if (friendship.userA != ownerId && friendship.userB != ownerId) return@forEach
            val viewerId = friendship.otherParticipant(ownerId)
            if (blockedById.containsKey(viewerId)) return@forEach
            // A missing preference entry counts as allowed, because only an explicit false
            // excludes the viewer.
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
        val allowedKeys = mutableMapOf<String, ByteArray>()
        val unknownUserIds = mutableListOf<String>()
        intended.forEach { userId ->
            if (userId == ownerId) {
                // The owner's keys are keyed only by base64, never by user ID, so the owner can
                // never land in the missing-key list.
                val own = deviceKeyStore.publicKeyData()
                allowedKeys[own.toBase64()] = own
                deviceKeysByUser[ownerId].orEmpty().forEach { raw -> allowedKeys[raw.toBase64()] = raw }
                return@forEach
            }
            val key = publicKeys[userId]
            var resolved = false
            if (key != null) {
                // A friend's primary key is stored under both the user ID and its base64 form, so
                // one user can add two map entries.
                allowedKeys[userId] = key
                allowedKeys[key.toBase64()] = key
                resolved = true
            }
            deviceKeysByUser[userId].orEmpty().forEach { raw ->
                allowedKeys[raw.toBase64()] = raw
                resolved = true
            }
            // A user counts as unresolved only when neither a primary key nor any device key was
            // found.
            if (!resolved) unknownUserIds.add(userId)
        }
        return allowedKeys to unknownUserIds
    }

    /** Seal the snapshot for its current recipients and upload it in the background. */
    override fun upsertLocation(snapshot: LocationSnapshot) {
        // A null result means sealing failed, so nothing is uploaded.
        val sealed = sealOwnLocation(snapshot) ?: return
        scope.launch { uploadSealedLocation(sealed, snapshot.userId) }
    }

    /**
     * Publish a fix immediately on the calling coroutine. Profile and recipient caches are
     * refreshed first so the envelope honors the current privacy policy.
     */
    override suspend fun publishLocationNow(snapshot: LocationSnapshot) {
        val me = snapshot.userId
        currentUserId = me
        lastOwnSnapshot = snapshot
        // If the refresh throws, the fix is dropped rather than sealed against possibly stale
        // caches. The current user and last snapshot have already been recorded.
        try {
            refresh(me)
        } catch (e: Exception) {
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

    private fun sealOwnLocation(snapshot: LocationSnapshot): SealedOwnLocation? {
        val me = snapshot.userId
        // UUIDs allowed to receive, and a fan-out map of all resolved encryption keys, keyed by
        // base64 public key (and additionally by user ID for friends).
        val intended = intendedRecipientIds(me)
        val (recipients, missingKeyIds) = sealingRecipients(intended, me)
        /**
         * Missing accuracy passes through as null rather than zero.
         */
        val coords = LocationCrypto.Coordinates(
            lat = snapshot.latitude,
            lng = snapshot.longitude,
            accuracyM = snapshot.horizontalAccuracyMeters?.toDouble(),
        )
        /**
         * On a seal failure the local location and the last-sealed fields stay unchanged, so the
         * previous recipient record still stands.
         */
        val sealed = try {
            LocationCrypto.seal(coords, deviceKeyStore.identityPrivateKey(), recipients)
        } catch (e: Exception) {
            return null
        }
        val row = EncryptedLocation(
            ownerUserId = me,
            capturedAtMillis = snapshot.timestamp,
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
}
