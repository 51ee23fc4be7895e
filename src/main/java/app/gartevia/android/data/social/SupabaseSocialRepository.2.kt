package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SupabaseSocialRepository(
    private val client: SupabaseClient,
    // We cache
    // the last-known state locally and render it immediately on next launch, then refresh
    // over the network in the background.
    private val cache: LocalCache,
    private val deviceKeyStore: DeviceKeyStore,
    private val pushService: PushService
) : SocialRepository {

    private val _profiles = MutableStateFlow<Map<String, UserProfile>>(emptyMap())
    override val profiles: StateFlow<Map<String, UserProfile>> = _profiles.asStateFlow()

    private val _friendships = MutableStateFlow<List<Friendship>>(emptyList())
    override val friendships: StateFlow<List<Friendship>> = _friendships.asStateFlow()

    private val _invites = MutableStateFlow<List<Invite>>(emptyList())
    override val invites: StateFlow<List<Invite>> = _invites.asStateFlow()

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

    // Friend id -> whether location sharing is allowed.
    private var locationSharePermissions: Map<String, Boolean> = emptyMap()

    // Block entries keyed by user id.
    private var blockedById: Map<String, String> = emptyMap()

    // User id -> public key bytes.
    private var publicKeys: Map<String, ByteArray> = emptyMap()

    // User id -> device public keys.
    private var deviceKeysByUser: Map<String, List<ByteArray>> = emptyMap()

    // Last-sent recipient set.
    private var lastIntendedRecipientIds: Set<String> = emptySet()

    // Sealed data from the last send, keyed by recipient id.
    private var lastSealedRecipients: Map<String, ByteArray> = emptyMap()

    private var currentUserId: String? = null

    // Last known location snapshot of the local user.
    private var lastOwnSnapshot: LocationSnapshot? = null

    // Reset on stop and on device key change so the own profile gets ensured again.
    private var didEnsureOwnProfile: Boolean = false

    private var pollJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. stop cancels only pollJob,
     * so the same scope can launch a new loop on a later start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Begin background refresh for [userId]. Does nothing more than record the user
     * while a poll loop is already active.
     */
    override fun start(userId: String) {
        currentUserId = userId
        // A second start only updates currentUserId. The running loop keeps polling the id it was
        // launched with, and the cache is not reloaded.
        if (pollJob?.isActive == true) return

        // Render last-known state immediately, the UI shouldn't be empty on launch
        // while the first refresh runs.
        cache.load(userId)?.let { loaded ->
            _profiles.value = loaded.profiles
            _friendships.value = loaded.friendships
            _invites.value = loaded.invites
            _locations.value = loaded.locations
            // Seeded from the cache so the own location is known before the first refresh
            // completes.
            lastOwnSnapshot = loaded.locations[userId]
        }

        pollJob = scope.launch {
            // Refresh every 6 seconds until the job is cancelled.
            while (true) {
                try {
                    refresh(userId)
                } catch (e: Throwable) {
                    // Swallow, the cached state stays on screen and we retry next tick.
                }
                // The wait follows each attempt, so ticks are 6000 ms plus the refresh time, and a
                // failure does not retry any sooner. Because the catch takes every Throwable, a
                // cancellation thrown inside refresh is swallowed, and this delay is where the
                // loop actually ends.
                delay(6000L)
            }
        }
    }

    /** The device key changed: clear the own-profile guard and refresh once.
     *  Errors are ignored. */
    override suspend fun onDeviceKeyChanged() {
        // Does nothing before start or after stop, since both leave currentUserId null.
        val userId = currentUserId ?: return
        // Cleared before the refresh so that refresh ensures the own profile again under the new
        // key.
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
        // Cleared so that a later start ensures the own profile again.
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
        // Cleared so that a later start renders nothing cached from this session.
        cache.clear()
    }

}
