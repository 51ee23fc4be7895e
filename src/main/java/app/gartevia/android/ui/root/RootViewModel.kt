package app.gartevia.android.ui.root

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.gartevia.android.GarteViaApp
import app.gartevia.android.R
import app.gartevia.android.data.auth.AuthError
import app.gartevia.android.data.auth.AuthService
import app.gartevia.android.data.crypto.ChatHistoryBackup
import app.gartevia.android.data.location.LocationTracker
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.ChatRepository
import app.gartevia.android.data.social.SocialRepository
import app.gartevia.android.data.social.VoiceFileResult
import app.gartevia.android.deeplink.InviteLink
import app.gartevia.android.model.AppUser
import app.gartevia.android.model.BlockedUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.CardGroup
import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Conversation
import app.gartevia.android.model.GroupMember
import app.gartevia.android.model.ImageRef
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.model.UserProfile
import app.gartevia.android.model.VoiceRef
import java.security.InvalidKeyException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Top-level view model: owns the signed-in user, the active bottom tab and the cross-cutting view
 * state the whole shell shares.
 *
 * Once signed in it starts the [SocialRepository] and folds its state into the Cards data the Cards
 * tab renders.
 */
class RootViewModel(
    private val authService: AuthService,
    private val socialRepository: SocialRepository,
    val locationTracker: LocationTracker,
    private val chatRepository: ChatRepository,
    private val pushService: PushService,
    // Completes once the at-rest encryption key is installed; awaited before the social and chat
    // repositories start.
    private val encryptionKeyReady: Deferred<Unit>,
    // Rebuilds the at-rest key on a device from the passcode-encrypted backup.
    private val chatHistoryBackup: ChatHistoryBackup,
) : ViewModel() {

    private val _currentUser = MutableStateFlow<AppUser?>(null)
    val currentUser: StateFlow<AppUser?> = _currentUser.asStateFlow()

    /** Whether a user is signed in, for the root auth-gate branch. */
    val isSignedIn: StateFlow<Boolean> = currentUser.map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The signed-in user's own contact card, resolved against the live directory. */
    val currentProfile: StateFlow<UserProfile?> = combine(currentUser, socialRepository.profiles) { user, profiles ->
        user?.id?.let(profiles::get)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The Cards tab's contact list: the other side of each friendship, with each contact's connection
     * state folded in. Requests I still have to approve stay in [pendingApprovalProfiles].
     */
    val cardEntries: StateFlow<List<CardEntry>> = combine(
        currentUser,
        socialRepository.profiles,
        socialRepository.friendships,
    ) { user, profiles, friendships ->
        val me = user?.id ?: return@combine emptyList()
        val mine = friendships.filter { it.createdBy == me && !it.approved }
        val mineOthers = mine.map { it.otherParticipant(me) }.toSet()
        friendships
            .filter { it.otherParticipant(me) !in mineOthers }
            .mapNotNull { f ->
                profiles[f.otherParticipant(me)]?.let { profile ->
                    CardEntry(profile, !f.approved && f.createdBy != me)
                }
            }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Incoming connection requests aimed at the signed-in user: friendships that involve me, aren't
     * approved, and weren't initiated by me — surfaced to approve.
     */
    val pendingApprovalProfiles: StateFlow<List<UserProfile>> = combine(
        currentUser,
        socialRepository.profiles,
        socialRepository.friendships,
    ) { user, profiles, friendships ->
        val me = user?.id ?: return@combine emptyList()
        friendships
            .filter { !it.approved && it.involves(me) && !it.isInitiator(me) }
            .mapNotNull { profiles[it.otherParticipant(me)] }
            .sortedBy { it.user.displayName.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The signed-in user's invite links. */
    val myInvites: StateFlow<List<Invite>> = socialRepository.invites

    // Personal nicknames for contacts (private to the signed-in user).
    val contactNicknames: StateFlow<Map<String, String>> = socialRepository.nicknames

    // The signed-in user's custom card groups.
    val cardGroups: StateFlow<List<CardGroup>> = socialRepository.cardGroups

    /** Your own last-published location, for the Nearby "You" pin. */
    val mySharedLocation: StateFlow<LocationSnapshot?> = combine(currentUser, socialRepository.locations) { user, map ->
        user?.id?.let(map::get)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Contacts currently broadcasting a location, as pins for the Nearby map. No fix = no pin (never a
     * fabricated coordinate).
     */
    val friendPins: StateFlow<List<FriendPin>> = combine(
        currentUser,
        socialRepository.profiles,
        socialRepository.locations,
    ) { me, profiles, locations ->
        if (me == null) return@combine emptyList()
        // Own location is excluded, and so are locations whose user has no loaded profile. The
        // result is sorted case-insensitively by list name.
        locations
            .filterKeys { it != me.id }
            .mapNotNull { (userId, snapshot) -> profiles[userId]?.let { FriendPin(it, snapshot) } }
            .sortedBy { it.profile.user.displayName.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    var selectedTab by mutableStateOf(AppTab.CARDS)
        private set

    /** The full directory, keyed by id. */
    val profiles: StateFlow<Map<String, UserProfile>> = socialRepository.profiles

    // ---------- chat ----------

    /** The DM list with unread flags. */
    val conversations: StateFlow<List<Conversation>> = chatRepository.conversations

    /** The number of unread threads, for the bottom-nav badge. */
    val unreadChatCount: StateFlow<Int> = chatRepository.unreadCount

    /** The realtime chat socket's connectivity. */
    val isChatRealtimeConnected: StateFlow<Boolean> = chatRepository.isRealtimeConnected

    // Live chat appearance / privacy flags, set from Settings and read back by the chat screens. They
    // live here (like [selectedTab]) so they don't reset on tab switches.
    var chatAccentPaletteId by mutableStateOf(chatRepository.chatAccentPaletteId)
        private set
    var sendReadReceipts by mutableStateOf(chatRepository.sendReadReceipts)
        private set
    var returnToSend by mutableStateOf(chatRepository.returnToSend)
        private set

    /**
     * The repository is written before the Compose state, so the persisted value and the UI stay
     * in step.
     */
    fun chooseChatAccentPalette(id: String) {
        chatRepository.chatAccentPaletteId = id
        chatAccentPaletteId = id
    }

    fun toggleSendReadReceipts(enabled: Boolean) {
        chatRepository.sendReadReceipts = enabled
        sendReadReceipts = enabled
    }

    fun toggleReturnToSend(enabled: Boolean) {
        chatRepository.returnToSend = enabled
        returnToSend = enabled
    }

    /** The full-screen thread currently on show (null = the conversation list). */
    var openChatTarget by mutableStateOf<ChatTarget?>(null)
        private set

    /** The resolved peer for a direct thread, for the chat header + presence (null for groups). */
    val openChatProfile: StateFlow<UserProfile?> = combine(
        snapshotFlow { openChatTarget },
        socialRepository.profiles,
    ) { target, profiles ->
        (target as? ChatTarget.Direct)?.let { profiles[it.userId] }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The signed-in user's groups. */
    val groups: StateFlow<List<ChatGroup>> = chatRepository.groups

    /** The resolved group for the open `.Group(id)` thread, for the header + members sheet. */
    val openChatGroup: StateFlow<ChatGroup?> = combine(
        snapshotFlow { openChatTarget },
        chatRepository.groups,
    ) { target, groups ->
        (target as? ChatTarget.Group)?.let { g -> groups.firstOrNull { it.id == g.groupId } }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The messages of the open thread (empty when no thread is open). */
    val openChatMessages: StateFlow<List<Message>> = combine(
        snapshotFlow { openChatTarget },
        chatRepository.messagesByTarget,
    ) { target, byTarget ->
        target?.let { byTarget[it.id] }.orEmpty()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A null id means creation failed. No thread opens, and onResult still receives null.
     */
    fun createGroup(name: String, memberIds: List<String>, onResult: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val id = chatRepository.createGroup(name, memberIds)
            if (id != null) openChat(ChatTarget.Group(id))
            onResult(id)
        }
    }
    /**
     * This is a no-op unless a group thread is open. A direct thread is left alone.
     */
    fun leaveOpenGroup() {
        val g = openChatTarget as? ChatTarget.Group ?: return
        chatRepository.leaveGroup(g.groupId)
        closeChat()
    }

    // Member management: real calls into the chat service.
    /** Per-member roles for a group. */
    suspend fun groupMemberRoles(groupId: String): List<GroupMember> = chatRepository.groupMemberRoles(groupId)
    fun addGroupMembers(groupId: String, memberIds: List<String>) = chatRepository.addGroupMembers(groupId, memberIds)
    fun removeGroupMember(groupId: String, userId: String) = chatRepository.removeGroupMember(groupId, userId)

    /**
     * internal set lets the auth screens in this module switch modes directly, without
     * changeAuthMode's error clear.
     */
    var authMode by mutableStateOf(AuthMode.EMAIL_OTP)
        internal set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var infoMessage by mutableStateOf<String?>(null)
        private set
    var isBusy by mutableStateOf(false)
        private set

    /** The address awaiting its sign-in / reset code. */
    var pendingEmail by mutableStateOf("")
        /**
         * The auth screens may set this directly, e.g. to edit the address awaiting a code.
         */
        internal set

    /** Presented once a password recovery's tokens are established. */
    var showingNewPasswordSheet by mutableStateOf(false)
        private set
    /** The invite links sheet. */
    var showingInvitesScreen by mutableStateOf(false)
        private set
    /** An invite captured from an inbound link, surfaced as a confirmation prompt. */
    var incomingInviteId by mutableStateOf<String?>(null)
        private set

    /**
     * activeModel is set before the session restore, so getActive already returns this instance
     * while onSignedIn runs.
     */
    init {
        // Expose this instance as the live model.
        activeModel = this
        // Rehydrate a persisted session so the app opens signed in.
        authService.restoreSession()?.let(::onSignedIn)
    }

    /**
     * The identity check stops a cleared older instance from nulling the reference a newer
     * instance has already set in init.
     */
    override fun onCleared() {
        if (activeModel === this) activeModel = null
    }

    fun selectTab(tab: AppTab) {
        selectedTab = tab
    }

    // ---------- chat navigation ----------

    /** Open the full-screen thread for [target]. */
    fun openChat(target: ChatTarget) {
        // The target is set before the repository opens the thread, so the derived open-thread
        // flows switch to it first.
        openChatTarget = target
        chatRepository.openThread(target)
    }

    /** Back to the conversation list. */
    fun closeChat() {
        // The repository is closed before the target is dropped, the reverse of the order used in
        // openChat.
        chatRepository.closeThread()
        openChatTarget = null
    }

    // ---------- chat mutations for the open thread ----------

    /** Send text to the open thread; [onFailed] runs if the send fails. */
    fun sendChatText(text: String, replyTo: ReplyRef? = null, onFailed: () -> Unit = {}) {
        val target = openChatTarget ?: return
        // The failure callback is re-posted onto viewModelScope, so onFailed runs in the view
        // model's scope whatever thread the repository reports from.
        chatRepository.sendText(target, text, replyTo) { viewModelScope.launch { onFailed() } }
    }

    fun sendChatSticker(emoji: String, replyTo: ReplyRef? = null) {
        val target = openChatTarget ?: return
        chatRepository.sendSticker(target, emoji, replyTo)
    }

    fun sendChatImage(bytes: ByteArray, replyTo: ReplyRef? = null) {
        val target = openChatTarget ?: return
        viewModelScope.launch { runCatching { chatRepository.sendImage(target, bytes, replyTo) } }
    }

    fun sendChatVoice(audio: ByteArray, durationMs: Long, waveform: ByteArray, replyTo: ReplyRef? = null, onFailed: () -> Unit = {}) {
        val target = openChatTarget ?: return
        viewModelScope.launch {
            // Cancellation is rethrown so that clearing the view model doesn't fire onFailed as if
            // the send had failed.
            runCatching { chatRepository.sendVoice(target, audio, durationMs, waveform, replyTo) }
                .onFailure { if (it is CancellationException) throw it; onFailed() }
        }
    }

    fun editChatMessage(id: String, newText: String) {
        // Message mutations apply only to the open thread and are silently ignored when none is
        // open.
        val target = openChatTarget ?: return
        chatRepository.editMessage(id, target, newText)
    }

    fun unsendChatMessage(id: String) {
        val target = openChatTarget ?: return
        chatRepository.unsend(id, target)
    }

    fun deleteChatMessageForMe(id: String) {
        val target = openChatTarget ?: return
        chatRepository.deleteForMe(id, target)
    }

    /** Delete an entire thread for me. Not gated on the open thread. */
    fun deleteChatThreadForMe(target: ChatTarget) = chatRepository.deleteThreadForMe(target)

    fun reactToMessage(messageId: String, emoji: String) {
        val target = openChatTarget ?: return
        chatRepository.react(messageId, target, emoji)
    }

    fun unreactToMessage(messageId: String) {
        val target = openChatTarget ?: return
        chatRepository.unreact(messageId, target)
    }

    // ---------- attachments + forward + report ----------

    /** The chat image bytes (thumbnail when [thumbnail]); used by the bubble loader + full-screen viewer. */
    suspend fun chatImageBytes(ref: ImageRef, thumbnail: Boolean): ByteArray? {
        // With no thread open this returns null instead of fetching.
        val target = openChatTarget ?: return null
        return chatRepository.imageBytes(target, ref, thumbnail)
    }

    /** Resolve a voice note to a playable file. */
    suspend fun chatVoiceFile(ref: VoiceRef): VoiceFileResult {
        // With no thread open this returns Failed rather than resolving the file.
        val target = openChatTarget ?: return VoiceFileResult.Failed
        return chatRepository.voiceFile(target, ref)
    }

    /** Re-send [message]'s content into [destination] (a new row — not a copy). */
    fun forwardChatMessage(message: Message, destination: ChatTarget) {
        // The open thread is passed on as the origin. Forwarding does nothing when no thread is
        // open.
        val origin = openChatTarget ?: return
        viewModelScope.launch { forwardChatMessage(message, destination, origin) }
    }

    /**
     * Forwards the message content to a chat. Re-sends text/sticker directly;
     * fetches image/voice content from the source chat and re-sends the bytes.
     * Returns quietly when the content can't be fetched; send failures are ignored.
     */
    private suspend fun forwardChatMessage(
        message: Message,
        destination: ChatTarget,
        source: ChatTarget
    ) {
        when (val content = message.content) {
            is MessageContent.Text -> chatRepository.sendText(destination, content.body)
            is MessageContent.Sticker -> chatRepository.sendSticker(destination, content.emoji)
            is MessageContent.Image -> {
                val bytes = chatRepository.imageBytes(source, content.ref, false)
                    ?: return
                runCatching { chatRepository.sendImage(destination, bytes) }
            }
            is MessageContent.Voice -> {
                // Only a Ready voice file is forwarded; any other result ends silently.
                val file = (chatRepository.voiceFile(source, content.ref) as? VoiceFileResult.Ready)?.file
                    ?: return
                val bytes = runCatching {
                    // File reading runs on the IO dispatcher; a read failure aborts the forward.
                    withContext(Dispatchers.IO) { file.readBytes() }
                }.getOrNull() ?: return
                runCatching {
                    // Duration and waveform come from the original ref, not from the re-read bytes.
                    chatRepository.sendVoice(
                        destination,
                        bytes,
                        content.ref.durationMs,
                        content.ref.waveform
                    )
                }
            }
            // Unavailable content has nothing to forward, so this is a no-op.
            MessageContent.Unavailable -> Unit
        }
    }

    /**
     * Report another user's message, block the sender and delete the message for me; a direct thread
     * is then closed. Own messages are left untouched.
     */
    fun reportChatMessage(message: Message, senderName: String?) {
        // Only other users' messages are handled. The report is sent before the user check, so
        // with no user signed in it goes out, but no block or delete follows.
        if (message.isMine) return
        socialRepository.reportUser(message.senderId, message.id, message.content.preview)
        val me = currentUser.value?.id ?: return
        socialRepository.blockUser(me, message.senderId, senderName)
        openChatTarget?.let { target ->
            chatRepository.deleteForMe(message.id, target)
            // Only a direct thread is closed. A group thread stays open after the message is
            // deleted for me.
            if (target is ChatTarget.Direct) closeChat()
        }
    }

    fun startLocationTracking() {
        val me = currentUser.value ?: return
        locationTracker.startPublishing(me.id)
    }

    suspend fun weatherAssetName(lat: Double, lon: Double): String? = socialRepository.weatherAssetName(lat, lon)

    fun changeAuthMode(mode: AuthMode) {
        authMode = mode
        errorMessage = null
    }

    fun clearErrorMessage() { errorMessage = null }
    fun clearInfoMessage() { infoMessage = null }

    // ---------- email + password ----------

    fun signUp(email: String, password: String) = launchAuth {
        try {
            val user = authService.signUp(email, password)
            onSignedIn(user)
        } catch (confirm: AuthError.EmailConfirmationRequired) {
            // A required email confirmation is not treated as an error. It is caught here, so
            // launchAuth shows no error, and it moves to code entry for the address the error
            // carries.
            pendingEmail = confirm.email
            authMode = AuthMode.AWAITING_CODE
        }
    }

    fun verifySignUpCode(code: String) = launchAuth {
        // This relies on pendingEmail set by the earlier sign-up step. Called without it, the code
        // is verified against an empty address.
        onSignedIn(authService.verifyEmailCode(pendingEmail, code))
    }

    fun signIn(email: String, password: String) = launchAuth {
        onSignedIn(authService.signIn(email, password))
    }

    // ---------- email OTP sign-in ----------

    fun sendEmailSignInCode(email: String) = launchAuth {
        val trimmedEmail = email.trim()
        authService.sendEmailOtp(trimmedEmail, true)
        // State changes only after sendEmailOtp returns; if it throws, they stay untouched.
        pendingEmail = trimmedEmail
        authMode = AuthMode.AWAITING_EMAIL_OTP
    }

    fun verifyEmailSignInCode(code: String) = launchAuth {
        onSignedIn(authService.verifyEmailOtp(pendingEmail, code))
    }

    // ---------- Google ----------

    fun signInWithGoogle(context: Context) = launchAuth {
        onSignedIn(authService.signInWithGoogle(context))
    }

    // ---------- password reset ----------

    fun sendPasswordReset(email: String) = launchAuth {
        // As with OTP, the address is kept even when the request fails, and the mode changes only
        // on success.
        pendingEmail = email
        infoMessage = authService.sendPasswordReset(email)
        authMode = AuthMode.AWAITING_RESET_CODE
    }

    fun resetPassword(code: String, newPassword: String) = launchAuth {
        onSignedIn(authService.resetPassword(pendingEmail, code, newPassword))
    }

    /**
     * Adopting the tokens doesn't sign in. It only raises the sheet where the new password is
     * entered.
     */
    fun adoptPasswordResetTokens(accessToken: String, refreshToken: String, expiresIn: Double) = launchAuth {
        authService.adoptPasswordResetTokens(accessToken, refreshToken, expiresIn)
        showingNewPasswordSheet = true
    }

    /** Finish a password recovery that adopted its tokens via a deep link. */
    fun completePasswordResetFromLink(newPassword: String) = launchAuth {
        val user = authService.completePasswordReset(newPassword)
        // The sheet closes only after completePasswordReset succeeds. On failure it stays open
        // with the error.
        showingNewPasswordSheet = false
        onSignedIn(user)
    }

    fun dismissNewPasswordSheet() {
        showingNewPasswordSheet = false
    }

    // ---------- sign out ----------

    fun signOut() {
        // The id is captured before the user is cleared below, because the background removal of
        // this device's push token still needs it.
        val userId = currentUser.value?.id
        locationTracker.stopPublishing()
        // Stop the repositories before clearing the user and drop the open thread so the list resets
        // cleanly for the next account.
        socialRepository.stop()
        chatRepository.stop()
        openChatTarget = null
        // Clear local state immediately (don't wait for the network), then finish the server-side
        // sign-out in the background, best-effort.
        _currentUser.value = null
        authMode = AuthMode.EMAIL_OTP
        // Failures of the server-side sign-out are swallowed. Local state is already cleared
        // whatever the outcome. Token removal comes first; if it throws, signOut is never reached.
        viewModelScope.launch {
            runCatching {
                if (userId != null) pushService.removeToken(userId)
                authService.signOut()
            }
        }
    }

    // ---------- profile & sharing actions ----------

    /** Sync the display name to the server. */
    fun updateMyDisplayName(name: String) {
        val me = currentUser.value ?: return
        viewModelScope.launch { runCatching { socialRepository.updateMyDisplayName(name, me.id) } }
    }

    /** Sync the business card to the server. */
    fun updateMyCard(card: BusinessCard) {
        val me = currentUser.value ?: return
        viewModelScope.launch { runCatching { socialRepository.updateMyCard(card, me.id) } }
    }

    /** Sync a sharing-policy change. */
    fun updateMySharingPolicy(policy: SharingPolicy) {
        val me = currentUser.value ?: return
        viewModelScope.launch { runCatching { socialRepository.updateMySharingPolicy(policy, me.id) } }
    }

    /** Sync a fresh avatar (base64 JPEG, or null to remove). */
    fun updateMyAvatar(base64Jpeg: String?) {
        val me = currentUser.value ?: return
        socialRepository.updateMyAvatar(base64Jpeg, me.id)
    }

    /** Blocked users + when each was blocked. */
    suspend fun loadBlockedUsers(): List<BlockedUser> =
        currentUser.value?.id?.let { socialRepository.blockedSummaries(it) } ?: emptyList()

    fun unblockUser(friendId: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.unblockUser(me, friendId)
    }

    /** Block [friendId] by user id. */
    fun blockContact(friendId: String, name: String?) {
        val me = currentUser.value?.id ?: return
        socialRepository.blockUser(me, friendId, name)
    }

    /** Report and block a contact, closing their direct thread if it is open. */
    fun reportAndBlockContact(friendId: String, name: String?, messageId: String? = null, content: String? = null) {
        socialRepository.reportUser(friendId, messageId, content)
        blockContact(friendId, name)
        // The direct thread closes only when it is with the contact being blocked.
        if ((openChatTarget as? ChatTarget.Direct)?.userId == friendId) closeChat()
    }

    // ---------- per-contact actions ----------

    /** Set a contact's private nickname. */
    fun updateContactNickname(friendId: String, nickname: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.updateNickname(nickname, me, friendId)
    }

    /** The friend's current custom-group memberships. */
    fun cardGroupIds(friendId: String): Set<String> = socialRepository.cardGroupIds(friendId)

    fun createCardGroup(name: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.createCardGroup(name, me)
    }

    fun updateCardGroupSharing(groupId: String, enabled: Boolean) {
        val me = currentUser.value?.id ?: return
        socialRepository.updateCardGroupSharing(groupId, enabled, me)
    }

    fun updateCardGroupMembership(groupId: String, friendId: String, isMember: Boolean) {
        val me = currentUser.value?.id ?: return
        socialRepository.updateCardGroupMembership(groupId, isMember, me, friendId)
    }

    /** Whether location sharing is allowed with this friend. */
    fun locationSharingAllowed(friendId: String): Boolean = socialRepository.locationSharingAllowed(friendId)

    fun updateLocationSharingAllowed(friendId: String, allowed: Boolean) {
        val me = currentUser.value?.id ?: return
        socialRepository.updateLocationSharingAllowed(allowed, me, friendId)
    }

    suspend fun loadPreferNicknameAlerts(): Boolean {
        val me = currentUser.value ?: return false
        return socialRepository.preferNicknameAlerts(me.id)
    }

    fun setPreferNicknameAlerts(preferNicknames: Boolean) {
        val me = currentUser.value ?: return
        socialRepository.setPreferNicknameAlerts(me.id, preferNicknames)
    }

    // ---------- delete account ----------

    /** Delete the account server-side, then clear local state. [onResult] reports success. */
    fun deleteAccount(onResult: (Boolean) -> Unit) {
        // Local state is cleared only after the server deletion returns. On failure the user stays
        // signed in and the error is shown.
        viewModelScope.launch {
            try {
                authService.deleteAccount()
                // Stopped as signOut does, so the next account on this device starts clean.
                locationTracker.stopPublishing()
                socialRepository.stop()
                chatRepository.stop()
                openChatTarget = null
                _currentUser.value = null
                authMode = AuthMode.EMAIL_OTP
                onResult(true)
            } catch (e: Exception) {
                // The server's message is used when present, else a localized fallback.
                errorMessage = e.message ?: GarteViaApp.instance.getString(R.string.settings_delete_account_failed)
                onResult(false)
            }
        }
    }

    // ---------- invites + requests ----------

    fun openInvitesScreen() { showingInvitesScreen = true }
    fun closeInvitesScreen() { showingInvitesScreen = false }

    /** Create a fresh invite and return it. */
    fun createInvite(inviteExpiresAt: Long): Invite? {
        val me = currentUser.value?.id ?: return null
        return socialRepository.createInvite(me, inviteExpiresAt, null)
    }

    fun deleteInvite(id: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.deleteInvite(id, me)
    }

    /** Accept a pasted link URL or a bare invite id. */
    fun acceptInviteCode(rawInput: String, onResult: (Boolean) -> Unit) {
        val me = currentUser.value?.id
        val trimmed = rawInput.trim()
        // Input containing "://" is parsed as a link and its id is taken via InviteLink. Anything
        // else is treated as a bare id, e.g. "  abc  " becomes "abc". A blank input, an
        // unparseable link or no signed-in user reports false without a network call.
        val inviteId = if (trimmed.contains("://")) runCatching { Uri.parse(trimmed) }.getOrNull()?.let { InviteLink.inviteId(it) }
        else trimmed.takeIf { it.isNotEmpty() }
        if (me == null || inviteId == null) { onResult(false); return }
        viewModelScope.launch {
            val result = socialRepository.acceptInvite(inviteId, me, false)
            if (result == null) {
                infoMessage = GarteViaApp.instance.getString(R.string.settings_invite_accept_failed)
                onResult(false)
            } else {
                // Let the inviter know the invite was accepted.
                pushService.notifyConnection(inviteId)
                infoMessage = GarteViaApp.instance.getString(R.string.settings_invite_card_added)
                onResult(true)
            }
        }
    }

    /** A link arrived from outside the app — confirm before accepting. */
    fun handleIncomingInvite(id: String) { incomingInviteId = id }
    fun dismissIncomingInvite() { incomingInviteId = null }
    fun acceptIncomingInvite() {
        val invite = incomingInviteId ?: return
        // The prompt is cleared before accepting, so a second tap finds null above and can't
        // accept twice. The result is ignored; infoMessage carries the feedback.
        incomingInviteId = null
        acceptInviteCode(invite) { }
    }
    fun declineIncomingInvite() {
        val invite = incomingInviteId ?: return
        val me = currentUser.value?.id ?: return
        // This is cleared only after the user check, so with nobody signed in the prompt stays on
        // screen.
        incomingInviteId = null
        viewModelScope.launch { socialRepository.declineInvite(invite, me) }
    }

    /** Approve an incoming pending connection. */
    fun approveRequest(friendId: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.approveConnection(me, friendId)
    }

    /** Decline an incoming request — removes the row. */
    fun declineRequest(friendId: String) {
        val me = currentUser.value?.id ?: return
        // Declining a request and removing a contact make the same repository call.
        socialRepository.removeFriendship(me, friendId)
    }

    /** Remove an approved contact. */
    fun removeContact(friendId: String) {
        val me = currentUser.value?.id ?: return
        socialRepository.removeFriendship(me, friendId)
    }

    // ---------- encrypted chat-history backup ----------

    /** When the signed-in user last backed up; null if never. */
    suspend fun chatBackupSavedAt(): Long? = currentUser.value?.id?.let { chatHistoryBackup.lastBackupAt(it) }

    /** Collect + seal the local history for a backup. */
    fun prepareChatBackup(): ChatHistoryBackup.Pending? =
        currentUser.value?.id?.let { chatHistoryBackup.prepare(it) }

    /** Upload a prepared envelope. */
    suspend fun saveChatBackup(pending: ChatHistoryBackup.Pending) {
        chatHistoryBackup.upload(pending)
    }

    /**
     * Recover the key from the passcode envelope, then let both repositories re-read their data under
     * the restored key. Returns a result for a UI message; a wrong passcode propagates for the caller's
     * "wrong passcode" feedback.
     */
    @Throws(InvalidKeyException::class)
    suspend fun restoreChatBackup(code: String): ChatHistoryBackup.RestoreResult {
        // With no signed-in user this reports NoBackup rather than trying a restore.
        val me = currentUser.value?.id ?: return ChatHistoryBackup.RestoreResult.NoBackup
        val result = chatHistoryBackup.restore(me, code)
        // Only a successful restore makes the repositories re-read under the new key. NoBackup and
        // other results return untouched. An InvalidKeyException from restore escapes before
        // either repository is touched.
        if (result != ChatHistoryBackup.RestoreResult.Restored) return result
        socialRepository.onDeviceKeyChanged()
        chatRepository.onDeviceKeyChanged()
        return result
    }

    /**
     * Publishing the user first flips isSignedIn right away, while the repositories, location
     * publishing and push registration wait in a coroutine for the at-rest key. The order is
     * social, then location, then chat, then push. A session restored in init takes this same
     * path.
     */
    private fun onSignedIn(user: AppUser) {
        _currentUser.value = user
        authMode = AuthMode.EMAIL_OTP
        // Start the repositories once the at-rest key is installed, so nothing is received before it
        // can be decrypted.
        viewModelScope.launch {
            encryptionKeyReady.await()
            socialRepository.start(user.id)
            locationTracker.startPublishing(user.id)
            chatRepository.start(user.id)
            // Register this device for push and sync its token.
            pushService.registerAndSync(user.id)
        }
    }

    /**
     * Every auth action runs through here. isBusy goes up and any old error is cleared before the
     * block runs, and finally always lowers isBusy again. An AuthError's message is shown as it
     * stands. Any other exception falls back to the generic settings string when it has no
     * message.
     */
    private fun launchAuth(block: suspend () -> Unit) {
        viewModelScope.launch {
            isBusy = true
            errorMessage = null
            try {
                block()
            } catch (err: AuthError) {
                errorMessage = err.message
            } catch (err: Exception) {
                errorMessage = err.message ?: GarteViaApp.instance.getString(R.string.settings_generic_error)
            } finally {
                isBusy = false
            }
        }
    }

    companion object {
        /** The live model, or null once it has been cleared. */
        private var activeModel: RootViewModel? = null
        /**
         * Returns null before any instance exists or after the live one is cleared.
         */
        fun getActive(): RootViewModel? = activeModel
    }
}
