/*
 * Keeps the signed-in user's chat list, threads, groups and unread total as state flows. It fills
 * them first from the local cache and then from Supabase REST reads, and applies realtime changes
 * and pushes on top. start launches a loop that, every POLL_MILLIS, connects realtime while the
 * app is in the foreground and runs a full refresh whenever realtime is not connected. syncLock
 * makes refreshes, thread refreshes and realtime changes take turns. Sends show the message
 * locally, seal it, post the row and roll back the local copy if any of those steps throws.
 * Per-user local state (hidden ids, deleted-thread cutoffs, read marks) filters everything the
 * server returns, and stop wipes all of it.
 */
package app.gartevia.android.data.social

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.MessageCrypto
import app.gartevia.android.data.crypto.fromBase64
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.data.local.ChatCache
import app.gartevia.android.data.local.ChatImageCache
import app.gartevia.android.data.local.ChatPreferences
import app.gartevia.android.data.local.LocalChatState
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.data.supabase.SupabaseCodec.MessageRow
import app.gartevia.android.data.supabase.SupabaseException
import app.gartevia.android.data.supabase.SupabaseRealtimeClient
import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Conversation
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.GroupMember
import app.gartevia.android.model.ImageRef
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import app.gartevia.android.model.Reaction
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.model.VoiceRef
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.collections.Grouping
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Chats on Supabase. Every message is a [MessageEnvelope] sealed with [MessageCrypto] to every
 * device key of its recipients and of the sender; photos and voice go sealed to storage. Realtime
 * delivers new rows while the app is in the foreground; while it is not connected, a poll catches
 * up. Tables: `messages`, `chat_groups`, `chat_group_members`, `message_reactions`; bucket
 * [BUCKET].
 */
class SupabaseChatRepository(
    private val client: SupabaseClient,
    private val cache: ChatCache,
    private val imageCache: ChatImageCache,
    private val deviceKeyStore: DeviceKeyStore,
    private val pushService: PushService,
    private val preferences: ChatPreferences,
    private val context: Context,
) : ChatRepository {

    /** A `messages` row read with `select=sender_id`, for the unread counts. */
    @Serializable
    data class SenderOnlyRow(@SerialName("sender_id") val senderId: String)

    /**
     * A `chat_groups` row. `created_at` is seconds as a Double, like every timestamp column read
     * here, and millis turns it into milliseconds. The defaults let a row without those columns
     * still decode.
     */
    @Serializable
    private data class GroupRow(
        val id: String,
        val name: String,
        @SerialName("created_by") val createdBy: String? = null,
        @SerialName("created_at") val createdAt: Double = 0.0,
    )

    /**
     * A `chat_group_members` row. A missing role decodes as "member"; createGroup writes "admin"
     * for the creator.
     */
    @Serializable
    private data class MemberRow(
        @SerialName("group_id") val groupId: String,
        @SerialName("user_id") val userId: String,
        val role: String = "member",
    )

    /**
     * A `message_reactions` row. pairId is the same key that messages carry in `pair_id`, so
     * refreshThread fetches a whole thread's reactions with one filter.
     */
    @Serializable
    private data class ReactionRow(
        @SerialName("message_id") val messageId: String,
        @SerialName("user_id") val userId: String,
        @SerialName("pair_id") val pairId: String,
        val emoji: String,
    )

    /**
     * The single realtime connection. It is started and stopped only while realtimeLock is held.
     */
    private val realtime = SupabaseRealtimeClient(client)
    /**
     * The SupervisorJob keeps one failed launch, such as a send, from cancelling the poll loop or
     * the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = SupabaseCodec.json

    /** Refreshes and realtime changes apply one at a time, so an older fetch never lands last. */
    private val syncLock = Mutex()
    /**
     * Makes connecting and stopping take turns, so a stop from onAppBackground cannot land in the
     * middle of a connect.
     */
    private val realtimeLock = Mutex()

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    override val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()
    /**
     * Threads keyed by ChatTarget.id. Refresh and the cache treat keys starting with "group:" as
     * group chats.
     */
    private val _messagesByTarget = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    override val messagesByTarget: StateFlow<Map<String, List<Message>>> = _messagesByTarget.asStateFlow()
    private val _groups = MutableStateFlow<List<ChatGroup>>(emptyList())
    override val groups: StateFlow<List<ChatGroup>> = _groups.asStateFlow()
    /**
     * Always the sum of the conversations' unread counts; publishUnread recomputes it after each
     * change to _conversations.
     */
    private val _unreadCount = MutableStateFlow(0)
    override val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()
    private val _isRealtimeConnected = MutableStateFlow(false)
    override val isRealtimeConnected: StateFlow<Boolean> = _isRealtimeConnected.asStateFlow()

    /**
     * These read and write ChatPreferences directly. sendReadReceipts is read anew on every
     * refresh and markRead, so switching it changes how unread counts are made from the next
     * refresh on.
     */
    override var returnToSend: Boolean by preferences::returnToSend
    override var sendReadReceipts: Boolean by preferences::sendReadReceipts
    override var chatAccentPaletteId: String by preferences::accentPaletteId

    /**
     * Set between start and stop. Async work captures it as `me` and checks `userId != me` before
     * publishing, so results from an earlier session are dropped.
     */
    @Volatile private var userId: String? = null
    /**
     * The thread on screen. Its unread count stays 0, and incoming realtime messages in it are
     * marked read.
     */
    @Volatile private var openTarget: ChatTarget? = null
    @Volatile private var inForeground = false
    /**
     * Replaced whole and never mutated. Readers take one snapshot (`val state = localState`) so a
     * single pass sees consistent filters.
     */
    @Volatile private var localState = LocalChatState()
    /**
     * Touched only by start and stop.
     */
    private var pollJob: Job? = null

    override fun start(userId: String) {
        // Calling start again for the same user while the loop runs does nothing. A new user
        // cancels the old loop first.
        if (this.userId == userId && pollJob?.isActive == true) return
        pollJob?.cancel()
        this.userId = userId
        localState = cache.loadLocalState(userId)
        // The cached list shows at once; the first poll brings the server's.
        val cached = cache.loadConversations(userId).orEmpty().mapNotNull { c ->
            targetOf(c.targetId)?.let { Conversation(it, c.lastMessagePreview, c.lastAt, c.lastFromMe, c.unreadCount) }
        }
        _conversations.value = cached
        // Only threads of cached conversations are loaded. Hidden messages are dropped, and so are
        // entries fromCache cannot rebuild.
        _messagesByTarget.value = cache.loadThreads(userId, cached.map { it.id })
            .mapValues { (_, messages) -> messages.filter { it.id !in localState.hiddenMessageIds }.mapNotNull { fromCache(it, userId) } }
        publishUnread()
        // The loop runs until stop cancels it. runCatching swallows refresh failures, so a network
        // error only costs one tick.
        pollJob = scope.launch {
            while (true) {
                // Trying on every tick retries a dropped connection within POLL_MILLIS, but only
                // while the app is in the foreground.
                if (inForeground) connectRealtime(userId)
                // While realtime is up the loop only waits. Updates then come from realtime
                // changes, pushes and the refresh after each connect.
                if (!realtime.isConnected()) {
                    _isRealtimeConnected.value = false
                    runCatching { refresh(userId) }
                }
                delay(POLL_MILLIS)
            }
        }
    }

    override fun stop() {
        // Captured before userId is cleared, so the image cache of the user who is leaving can
        // still be cleared.
        val me = userId
        pollJob?.cancel()
        pollJob = null
        realtime.stop()
        _isRealtimeConnected.value = false
        userId = null
        openTarget = null
        localState = LocalChatState()
        _conversations.value = emptyList()
        _messagesByTarget.value = emptyMap()
        _groups.value = emptyList()
        _unreadCount.value = 0
        // Clears the whole chat cache, not only this user's entries.
        cache.clear()
        me?.let { imageCache.clear(it) }
        clearVoiceCache(context)
    }

    override fun onAppForeground() {
        // The flag is set before userId is read, so the poll loop connects on its next tick even
        // if this call finds no user.
        inForeground = true
        val me = userId ?: return
        // Connects now instead of waiting up to POLL_MILLIS for the loop.
        scope.launch { connectRealtime(me) }
    }

    override fun onAppBackground() {
        inForeground = false
        scope.launch {
            // Under the lock, so a connect that is in progress finishes before the stop and is not
            // left running.
            realtimeLock.withLock {
                realtime.stop()
                _isRealtimeConnected.value = false
            }
        }
    }

    /** Connects unless connected; a new connection catches up with one refresh. */
    private suspend fun connectRealtime(me: String) = realtimeLock.withLock {
        // Checked again under the lock, because the app may have gone to the background or the
        // user may have changed while this call waited.
        if (realtime.isConnected() || !inForeground || userId != me) return@withLock
        // Each change gets its own coroutine and is applied under syncLock, so it never
        // interleaves with a refresh.
        val ok = realtime.start { change -> scope.launch { syncLock.withLock { applyChange(me, change) } } }
        _isRealtimeConnected.value = ok
        // Catches up on anything missed before the connection opened.
        if (ok) runCatching { refresh(me) }
    }

    // ── Reading ─────────────────────────────────────────────────────────────

    /** Groups, the newest messages of every chat, unread counts, and the open thread. */
    private suspend fun refresh(me: String) = syncLock.withLock {
        // My memberships decide which groups and group messages are fetched. The ids are joined
        // for PostgREST's `in.(…)` filter.
        val memberships = get(MemberRow.serializer(), "chat_group_members", mapOf("user_id" to "eq.$me"))
        val groupIds = memberships.joinToString(",") { it.groupId }
        // An empty id list skips the request rather than sending `in.()`.
        val groups = if (groupIds.isEmpty()) emptyList() else get(GroupRow.serializer(), "chat_groups", mapOf("id" to "in.($groupIds)"))
            .map { ChatGroup(it.id, it.name, millis(it.createdAt)) }
        val direct = get(MessageRow.serializer(), "messages", mapOf(
            "or" to "(sender_id.eq.$me,recipient_id.eq.$me)", "group_id" to "is.null",
            "order" to "created_at.desc", "limit" to "$RECENT_LIMIT",
        ))
        // One query for all my groups, so the RECENT_LIMIT of 200 is shared among them.
        val grouped = if (groupIds.isEmpty()) emptyList() else get(MessageRow.serializer(), "messages", mapOf(
            "group_id" to "in.($groupIds)", "order" to "created_at.desc", "limit" to "$RECENT_LIMIT",
        ))
        // All unread rows addressed to me, with only sender_id selected and counted per sender.
        // The count is not bounded by RECENT_LIMIT.
        val unreadBySender = SenderOnlyRowGrouping(get(SenderOnlyRow.serializer(), "messages", mapOf(
            "recipient_id" to "eq.$me", "read_at" to "is.null", "select" to "sender_id",
        ))).eachCount()
        // Drops the result if the user changed while the requests ran.
        if (userId != me) return@withLock
        val state = localState
        val open = openTarget
        // Rows are sorted, grouped by chat and filtered for hidden ids and deleted-thread cutoffs,
        // and chats left empty are removed. The first row of each list is then taken as the chat's
        // latest, so the comparator's order decides the preview.
        val latest = (direct + grouped).sortedWith(RefreshMessageRowComparator())
            .groupBy { targetOf(it, me) }
            .mapValues { (target, rows) -> rows.filter { visible(it, target, state) } }
            .filterValues { it.isNotEmpty() }
        // With receipts off, unread counts the others' rows after the local mark. For example,
        // with lastRead 1_000 and rows from the other side at 900, 1_100 and 1_200, the count is
        // 2.
        val withMessages = latest.map { (target, rows) ->
            val message = decode(rows.first(), me)
            // With read receipts off, a direct chat counts against this phone's last read as groups do.
            val unread = if (target is ChatTarget.Direct && sendReadReceipts) unreadBySender[target.userId] ?: 0
                else rows.count { it.senderId != me && millis(it.createdAt) > lastRead(target, state) }
            // The count is forced to 0 for the open chat, or when the read mark is at or after the
            // newest message's time.
            Conversation(
                target, message.content.localizedPreview(context), message.createdAt, message.isMine,
                if (target == open || lastRead(target, state) >= message.createdAt) 0 else unread,
            )
        }
        // A group shows in the list from its creation on, before anyone has written in it.
        val quietGroups = groups.map { ChatTarget.Group(it.id) to it }
            .filter { (target, _) -> target !in latest && target.id !in state.deletedThreadCutoffs }
            .map { (target, group) -> Conversation(target, "", group.createdAt, false, 0) }
        _groups.value = groups
        _conversations.value = (withMessages + quietGroups).sortedWith(RefreshConversationLastAtComparator())
        val groupKeys = groups.map { ChatTarget.Group(it.id).id }.toSet()
        _messagesByTarget.update { map -> map.filterKeys { !it.startsWith("group:") || it in groupKeys } }
        publishUnread()
        // Saved on every refresh, so the next start shows this list straight away.
        cache.saveConversations(me, _conversations.value.map {
            ChatCache.CachedConversation(it.id, it.lastMessagePreview, it.lastAt, it.lastFromMe, it.unreadCount)
        })
        if (open != null && (open !is ChatTarget.Group || open.id in groupKeys)) refreshThread(me, open)
    }

    /** The last [THREAD_LIMIT] messages of [target] with their reactions, merged into what is held. */
    private suspend fun refreshThread(me: String, target: ChatTarget) {
        val pairId = pairId(target, me)
        val rows = get(MessageRow.serializer(), "messages", mapOf(
            "pair_id" to "eq.$pairId", "order" to "created_at.desc", "limit" to "$THREAD_LIMIT",
        ))
        // Fetches every reaction of the pair, not only those on messages in the window.
        val reactions = get(ReactionRow.serializer(), "message_reactions", mapOf("pair_id" to "eq.$pairId"))
            .groupBy { it.messageId }
        val state = localState
        val fetched = rows.filter { visible(it, target, state) }.map { row ->
            decode(row, me).copy(reactions = reactions[row.id].orEmpty().map { Reaction(it.userId, it.emoji, it.userId == me) })
        }
        // Drops the result if the user changed while the requests ran.
        if (userId != me) return
        // Rows arrive newest first, so the last row gives the window's oldest time. Both bounds
        // are Long.MIN_VALUE when nothing came back.
        val oldest = rows.lastOrNull()?.let { millis(it.createdAt) } ?: Long.MIN_VALUE
        val newest = rows.firstOrNull()?.let { millis(it.createdAt) } ?: Long.MIN_VALUE
        // When fewer than THREAD_LIMIT rows came back, the server holds the whole thread, so older
        // held messages (for example ones unsent elsewhere) are dropped.
        _messagesByTarget.update { map ->
            val held = map[target.id].orEmpty()
            // Older messages than the window stay, and so do my own still on their way up.
            val older = if (rows.size < THREAD_LIMIT) emptyList() else held.filter { it.createdAt < oldest }
            // Keeps my messages that post has shown but the server does not return yet. For
            // example, with newest fetched at 10_000 and my local message at 10_500 not among the
            // fetched rows, it stays.
            val sending = held.filter { it.isMine && it.createdAt > newest && fetched.none { f -> f.id == it.id } }
            map + (target.id to (older + fetched + sending).sortedWith(MessageCreatedAtComparator()))
        }
        // Saves the merged thread as it stands after the update.
        cache.saveThread(me, target.id, _messagesByTarget.value[target.id].orEmpty().map(::toCache))
    }

    /** A realtime INSERT or UPDATE of a message row. */
    private fun applyChange(me: String, change: SupabaseRealtimeClient.MessageChange) {
        if (userId != me) return
        // Built from the realtime payload in MessageRow's constructor order, so the same decode
        // and visibility code apply.
        val row = MessageRow(
            change.id, change.senderId, change.recipientId, change.groupId, change.pairId, change.createdAt,
            change.senderPublicKey, change.ciphertext, change.wrappedKeys, change.readAt, change.editedAt,
        )
        // A row with neither a group nor a recipient cannot be placed in a chat.
        if (row.groupId == null && row.recipientId == null) return
        val target = targetOf(row, me)
        if (!visible(row, target, localState)) return
        // Refresh is launched rather than called because applyChange already runs under syncLock,
        // which refresh takes.
        if (target is ChatTarget.Group && _groups.value.none { it.id == target.groupId }) {
            // Added to a new group: the refresh after this change brings it in.
            scope.launch { runCatching { refresh(me) } }
            return
        }
        val isOpen = target == openTarget
        // Only a new row from someone else in a chat that is not open adds one unread. An UPDATE,
        // such as an edit or a read receipt, replaces the content without counting.
        upsertLocal(target, decode(row, me), countUnread = change.type == "INSERT" && row.senderId != me && !isOpen)
        // Sends the read mark at once when the message arrives in the chat on screen.
        if (isOpen && row.senderId != me && row.readAt == null && inForeground) markRead(target)
    }

    override fun openThread(target: ChatTarget) {
        // Set before the user check, so the open chat is known even when no user is signed in yet.
        openTarget = target
        val me = userId ?: return
        // Loads the cached thread only when nothing is held, so newer messages already in memory
        // are not overwritten.
        if (target.id !in _messagesByTarget.value) {
            cache.loadThread(me, target.id)?.let { cached ->
                val messages = cached.filter { it.id !in localState.hiddenMessageIds }.mapNotNull { fromCache(it, me) }
                _messagesByTarget.update { it + (target.id to messages) }
            }
        }
        markRead(target)
        // Shows the cached copy first, then fetches the server's latest window.
        scope.launch { runCatching { syncLock.withLock { refreshThread(me, target) } } }
    }

    override fun closeThread() {
        openTarget = null
    }

    override fun markRead(target: ChatTarget) {
        val me = userId ?: return
        val now = System.currentTimeMillis()
        // The local mark serves groups, and direct chats while read receipts are off.
        updateLocalState(me) { it.copy(groupLastRead = it.groupLastRead + (target.id to now)) }
        _conversations.update { list -> list.map { if (it.target == target) it.copy(unreadCount = 0) else it } }
        publishUnread()
        // With receipts on, one PATCH marks every unread row from that sender to me, with read_at
        // in seconds. Failures are ignored.
        if (target is ChatTarget.Direct && sendReadReceipts) scope.launch {
            runCatching {
                client.rest(
                    "PATCH", "messages",
                    mapOf("sender_id" to "eq.${target.userId}", "recipient_id" to "eq.$me", "read_at" to "is.null"),
                    body = buildJsonObject { put("read_at", now / 1000.0) }.toString(),
                )
            }
        }
    }

    override fun onChatPush(target: ChatTarget) {
        val me = userId ?: return
        scope.launch {
            runCatching {
                // refresh takes and releases syncLock itself; the thread refresh then takes it
                // again.
                refresh(me)
                // The open chat was already refreshed inside refresh. Other chats are fetched only
                // if a thread for them is held.
                if (target != openTarget && target.id in _messagesByTarget.value) syncLock.withLock { refreshThread(me, target) }
            }
        }
    }

    override fun onDeviceKeyChanged() {
        val me = userId ?: return
        scope.launch { runCatching { refresh(me) } }
    }

    // ── Sending ─────────────────────────────────────────────────────────────

    override fun sendText(target: ChatTarget, text: String, replyTo: ReplyRef?, onFailed: () -> Unit) {
        // onFailed also runs when nobody is signed in. When post throws, it has already removed
        // the local copy.
        val me = userId ?: return onFailed()
        scope.launch {
            try {
                post(target, me, MessageContent.Text(text), replyTo)
            } catch (e: Exception) {
                onFailed()
            }
        }
    }

    override fun sendSticker(target: ChatTarget, emoji: String, replyTo: ReplyRef?) {
        val me = userId ?: return
        // Failures are swallowed; post has already removed the local copy.
        scope.launch { runCatching { post(target, me, MessageContent.Sticker(emoji), replyTo) } }
    }

    override suspend fun sendImage(target: ChatTarget, bytes: ByteArray, replyTo: ReplyRef?) {
        val me = userId ?: return
        // Runs on IO. Upload and post exceptions reach the caller.
        withContext(Dispatchers.IO) { sendImage(target, me, bytes, replyTo) }
    }

    private suspend fun sendImage(target: ChatTarget, me: String, bytes: ByteArray, replyTo: ReplyRef?) {
        // A null bitmap (unreadable bytes) means no thumbnail and a size of 0×0, but the bytes are
        // still sent.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A photo larger than the thumbnail size also travels as a small JPEG for the bubble.
        val thumbnail = bitmap?.takeIf { maxOf(it.width, it.height) > THUMBNAIL_PX }?.let {
            // For example, 1280×960 gives a scale of 0.25 and a 320×240 thumbnail. Each side is at
            // least 1.
            val scale = THUMBNAIL_PX.toFloat() / maxOf(it.width, it.height)
            Bitmap.createScaledBitmap(it, (it.width * scale).toInt().coerceAtLeast(1), (it.height * scale).toInt().coerceAtLeast(1), true)
        }
        val thumbnailBytes = thumbnail?.let {
            // JPEG at quality 80.
            ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 80, out) }.toByteArray()
        }
        // The full image and the thumbnail each get their own path and key.
        val (path, key) = upload(me, bytes)
        val small = thumbnailBytes?.let { upload(me, it) }
        // Uses the same "target/path" key as imageBytes, so the sender's own bubble needs no
        // download.
        imageCache.put(me, "${target.id}/$path", bytes)
        val ref = ImageRef(
            path, key, bitmap?.width ?: 0, bitmap?.height ?: 0,
            small?.first, small?.second, thumbnail?.width, thumbnail?.height,
        )
        post(target, me, MessageContent.Image(ref), replyTo)
    }

    override suspend fun sendVoice(
        target: ChatTarget,
        audio: ByteArray,
        durationMs: Long,
        waveform: ByteArray,
        replyTo: ReplyRef?,
    ) {
        val me = userId ?: return
        // Upload comes first, so a failed upload neither caches a file nor shows a message.
        val (path, key) = upload(me, audio)
        // The sender plays their own message from this copy, without a download.
        withContext(Dispatchers.IO) { saveVoiceFile(voiceCacheFile(path), audio) }
        post(target, me, MessageContent.Voice(VoiceRef(path, key, durationMs, waveform)), replyTo)
    }

    override suspend fun imageBytes(target: ChatTarget, ref: ImageRef, thumbnail: Boolean): ByteArray? {
        val me = userId ?: return null
        // A requested thumbnail falls back to the full image when the message has none.
        val small = thumbnail && ref.thumbnailPath != null && ref.thumbnailKey != null
        val path = if (small) ref.thumbnailPath else ref.path
        val key = if (small) ref.thumbnailKey else ref.key
        val cacheKey = "${target.id}/$path"
        return withContext(Dispatchers.IO) {
            // The cache comes first. Any download or open failure gives null and nothing is
            // cached.
            imageCache.get(me, cacheKey) ?: runCatching {
                MessageCrypto.openBytes(client.downloadObject(BUCKET, path), key.fromBase64())
            }.getOrNull()?.also { imageCache.put(me, cacheKey, it) }
        }
    }

    override suspend fun voiceFile(target: ChatTarget, ref: VoiceRef): VoiceFileResult = withContext(Dispatchers.IO) {
        val file = voiceCacheFile(ref.path)
        // A cached file is used as it is, including the sender's own copy saved by sendVoice.
        if (file.exists()) return@withContext VoiceFileResult.Ready(file)
        try {
            // Written to a temporary file and renamed, so a failed write never leaves a file under
            // this name for the exists check.
            cacheVoiceFile(file, MessageCrypto.openBytes(client.downloadObject(BUCKET, ref.path), ref.key.fromBase64()))
            VoiceFileResult.Ready(file)
        } catch (e: SupabaseException) {
            // Storage no longer holding the object means the voice message has expired.
            if (e.isNotFound()) VoiceFileResult.Expired else VoiceFileResult.Failed
        } catch (e: Exception) {
            VoiceFileResult.Failed
        }
    }

    /** Seals [bytes] under a fresh key and stores them; returns the path and the base64 key. */
    private suspend fun upload(me: String, bytes: ByteArray): Pair<String, String> {
        // A fresh content key for each object. The path is under my id with a random name.
        val key = MessageCrypto.newContentKey()
        val path = "$me/${UUID.randomUUID()}"
        client.uploadObject(BUCKET, path, MessageCrypto.sealBytes(bytes, key))
        return path to key.toBase64()
    }

    /** Shows the message at once, then seals, stores and announces it; a failure takes it back. */
    private suspend fun post(target: ChatTarget, me: String, content: MessageContent, replyTo: ReplyRef?) {
        // One timestamp serves both the local message and the row, in seconds, so the server copy
        // matches the local one by id and time.
        val now = System.currentTimeMillis()
        val message = Message(UUID.randomUUID().toString(), me, content, now, isMine = true, replyTo = replyTo)
        // Shown before any network work, without counting as unread.
        upsertLocal(target, message)
        try {
            val sealed = seal(target, me, content, replyTo)
            // A direct chat sets recipientId and a group sets groupId; the other field stays null.
            val row = MessageRow(
                id = message.id,
                senderId = me,
                recipientId = (target as? ChatTarget.Direct)?.userId,
                groupId = (target as? ChatTarget.Group)?.groupId,
                pairId = pairId(target, me),
                createdAt = now / 1000.0,
                senderPublicKey = sealed.senderPublicKey.toBase64(),
                ciphertext = sealed.ciphertext.toBase64(),
                wrappedKeys = sealed.wrappedKeys.mapValues { it.value.toBase64() },
            )
            client.rest("POST", "messages", body = json.encodeToString(MessageRow.serializer(), row))
        } catch (e: Exception) {
            // Rethrown so sendText's onFailed and the suspend senders' callers see the failure.
            removeLocal(target, message.id)
            throw e
        }
        // Only reached once the row is posted.
        when (target) {
            is ChatTarget.Direct -> pushService.notifyMessage(target.userId)
            is ChatTarget.Group -> pushService.notifyGroupMessage(target.groupId)
        }
    }

    /** Seals to every device key, and the profile key, of the chat's members and of me. */
    private suspend fun seal(target: ChatTarget, me: String, content: MessageContent, replyTo: ReplyRef?): MessageCrypto.Sealed {
        val members = when (target) {
            is ChatTarget.Direct -> listOf(target.userId)
            is ChatTarget.Group -> members(target.groupId).map { it.userId }
        }
        // Includes me, so my other devices can open my own messages.
        val ids = (members + me).distinct().joinToString(",")
        val deviceKeys = get(SupabaseCodec.DeviceKeyRow.serializer(), "device_keys", mapOf(
            "user_id" to "in.($ids)", "select" to "user_id,public_key",
        )).map { it.publicKey }
        val profileKeys = get(SupabaseCodec.ProfileRow.serializer(), "profiles", mapOf(
            "id" to "in.($ids)", "select" to "id,public_key",
        )).mapNotNull { it.publicKey }
        // My own device key is added even if it is not on the server yet. Strings that are not
        // valid base64 are dropped, and the map is keyed by the base64 string that decode looks up
        // in wrappedKeys.
        val keys = (deviceKeys + profileKeys + deviceKeyStore.publicKeyData().toBase64()).distinct()
            .mapNotNull { key -> runCatching { key to key.fromBase64() }.getOrNull() }.toMap()
        return MessageCrypto.seal(MessageEnvelope.encode(content, replyTo), deviceKeyStore.identityPrivateKey(), keys)
    }

    // ── Message actions ─────────────────────────────────────────────────────

    override fun unsend(id: String, target: ChatTarget) {
        val me = userId ?: return
        // Removed locally at once. The DELETE also filters on sender_id, so it matches only my own
        // row; failures are ignored.
        removeLocal(target, id)
        scope.launch { runCatching { client.rest("DELETE", "messages", mapOf("id" to "eq.$id", "sender_id" to "eq.$me")) } }
    }

    override fun editMessage(id: String, target: ChatTarget, newText: String) {
        val me = userId ?: return
        // Only my own messages already held can be edited.
        val old = _messagesByTarget.value[target.id]?.firstOrNull { it.id == id && it.isMine } ?: return
        val now = System.currentTimeMillis()
        val content = MessageContent.Text(newText)
        // upsertLocal keeps the held reactions.
        upsertLocal(target, old.copy(content = content, editedAt = now))
        scope.launch {
            runCatching {
                // Resealed to the current keys, keeping the original reply reference.
                val sealed = seal(target, me, content, old.replyTo)
                val body = buildJsonObject {
                    put("sender_public_key", sealed.senderPublicKey.toBase64())
                    put("ciphertext", sealed.ciphertext.toBase64())
                    put("wrapped_keys", JsonObject(sealed.wrappedKeys.mapValues { JsonPrimitive(it.value.toBase64()) }))
                    put("edited_at", now / 1000.0)
                }
                client.rest("PATCH", "messages", mapOf("id" to "eq.$id", "sender_id" to "eq.$me"), body = body.toString())
            }
        }
    }

    override fun deleteForMe(id: String, target: ChatTarget) {
        val me = userId ?: return
        // Persisted, so refresh, refreshThread, applyChange, start and openThread all filter this
        // id from then on.
        updateLocalState(me) { it.copy(hiddenMessageIds = it.hiddenMessageIds + id) }
        removeLocal(target, id)
    }

    override fun deleteThreadForMe(target: ChatTarget) {
        val me = userId ?: return
        val lastAt = _conversations.value.firstOrNull { it.target == target }?.lastAt ?: 0L
        // Only messages after the cutoff show again in this chat.
        val cutoff = maxOf(System.currentTimeMillis(), lastAt)
        updateLocalState(me) { it.copy(deletedThreadCutoffs = it.deletedThreadCutoffs + (target.id to cutoff)) }
        _messagesByTarget.update { it - target.id }
        _conversations.update { list -> list.filter { it.target != target } }
        publishUnread()
        cache.clearThread(target.id)
        imageCache.clearThread(me, target.id)
    }

    override fun react(messageId: String, target: ChatTarget, emoji: String) {
        val me = userId ?: return
        // One reaction per user: mine replaces my earlier one locally.
        updateReactions(target, messageId) { reactions -> reactions.filter { it.userId != me } + Reaction(me, emoji, true) }
        val row = ReactionRow(messageId, me, pairId(target, me), emoji)
        scope.launch {
            runCatching {
                // merge-duplicates asks PostgREST to update a conflicting row instead of rejecting
                // it.
                client.rest(
                    "POST", "message_reactions",
                    body = json.encodeToString(ReactionRow.serializer(), row), prefer = "resolution=merge-duplicates",
                )
            }
        }
    }

    override fun unreact(messageId: String, target: ChatTarget) {
        val me = userId ?: return
        updateReactions(target, messageId) { reactions -> reactions.filter { it.userId != me } }
        scope.launch {
            runCatching { client.rest("DELETE", "message_reactions", mapOf("message_id" to "eq.$messageId", "user_id" to "eq.$me")) }
        }
    }

    // ── Groups ──────────────────────────────────────────────────────────────

    override suspend fun createGroup(name: String, memberIds: List<String>): String? {
        val me = userId ?: return null
        val group = ChatGroup(UUID.randomUUID().toString(), name, System.currentTimeMillis())
        // Any failure gives null, even after the group row has been posted.
        return runCatching {
            client.rest("POST", "chat_groups", body = json.encodeToString(
                GroupRow.serializer(), GroupRow(group.id, name, me, group.createdAt / 1000.0),
            ))
            // The creator is added as admin, and is removed from memberIds so they get no second
            // row.
            postMembers(group.id, listOf(MemberRow(group.id, me, "admin")) + memberIds.filter { it != me }.map { MemberRow(group.id, it) })
            _groups.update { it + group }
            // Shown at once with an empty preview, before the next refresh brings it from the
            // server.
            _conversations.update { (it + Conversation(ChatTarget.Group(group.id), "", group.createdAt, false, 0)).sortedWith(RealtimeConversationLastAtComparator()) }
            group.id
        }.getOrNull()
    }

    override fun addGroupMembers(groupId: String, memberIds: List<String>) {
        scope.launch { runCatching { postMembers(groupId, memberIds.map { MemberRow(groupId, it) }) } }
    }

    /**
     * Here userId is the parameter and hides the property of the same name.
     */
    override fun removeGroupMember(groupId: String, userId: String) {
        scope.launch {
            runCatching { client.rest("DELETE", "chat_group_members", mapOf("group_id" to "eq.$groupId", "user_id" to "eq.$userId")) }
        }
    }

    override fun leaveGroup(groupId: String) {
        val me = userId ?: return
        val target = ChatTarget.Group(groupId)
        // Removed locally first. Only then is my membership row deleted, without waiting for the
        // result.
        _groups.update { list -> list.filter { it.id != groupId } }
        _conversations.update { list -> list.filter { it.target != target } }
        _messagesByTarget.update { it - target.id }
        publishUnread()
        cache.clearThread(target.id)
        removeGroupMember(groupId, me)
    }

    /**
     * Failures give an empty list, unlike members, which throws.
     */
    override suspend fun groupMemberRoles(groupId: String): List<GroupMember> =
        runCatching { members(groupId) }.getOrDefault(emptyList())

    private suspend fun members(groupId: String): List<GroupMember> =
        get(MemberRow.serializer(), "chat_group_members", mapOf("group_id" to "eq.$groupId")).map { GroupMember(it.userId, it.role) }

    /** Existing members keep their row and role. */
    private suspend fun postMembers(groupId: String, rows: List<MemberRow>) {
        // An empty list sends no request.
        if (rows.isEmpty()) return
        client.rest(
            "POST", "chat_group_members",
            body = json.encodeToString(ListSerializer(MemberRow.serializer()), rows), prefer = "resolution=ignore-duplicates",
        )
    }

    // ── Local state ─────────────────────────────────────────────────────────

    private fun upsertLocal(target: ChatTarget, message: Message, countUnread: Boolean = false) {
        _messagesByTarget.update { map ->
            val held = map[target.id].orEmpty()
            // Keeps the held reactions, because rows from decode and post carry none.
            val merged = held.firstOrNull { it.id == message.id }?.let { message.copy(reactions = it.reactions) } ?: message
            map + (target.id to (held.filter { it.id != message.id } + merged).sortedWith(MessageCreatedAtComparator()))
        }
        _conversations.update { list ->
            val old = list.firstOrNull { it.target == target }
            // An older message leaves the list row alone.
            if (old != null && old.lastAt > message.createdAt) return@update list
            // A refresh that already brought this message has counted it.
            val unread = (old?.unreadCount ?: 0) + if (countUnread && (old == null || old.lastAt < message.createdAt)) 1 else 0
            val updated = Conversation(target, message.content.localizedPreview(context), message.createdAt, message.isMine, unread)
            (list.filter { it.target != target } + updated).sortedWith(RealtimeConversationLastAtComparator())
        }
        publishUnread()
    }

    /**
     * Leaves the conversation's preview unchanged.
     */
    private fun removeLocal(target: ChatTarget, id: String) {
        _messagesByTarget.update { map ->
            map[target.id]?.let { held -> map + (target.id to held.filter { it.id != id }) } ?: map
        }
    }

    private fun updateReactions(target: ChatTarget, messageId: String, change: (List<Reaction>) -> List<Reaction>) {
        _messagesByTarget.update { map ->
            val held = map[target.id] ?: return@update map
            map + (target.id to held.map { if (it.id == messageId) it.copy(reactions = change(it.reactions)) else it })
        }
    }

    private fun updateLocalState(me: String, change: (LocalChatState) -> LocalChatState) {
        // Makes the read, change and write one step, so concurrent updates cannot lose one
        // another.
        val state = synchronized(this) { change(localState).also { localState = it } }
        // Saves the snapshot made under the lock, off the calling thread.
        scope.launch { cache.saveLocalState(me, state) }
    }

    private fun publishUnread() {
        _unreadCount.value = _conversations.value.sumOf { it.unreadCount }
    }

    /**
     * 0 when the chat was never marked, so every message from others counts.
     */
    private fun lastRead(target: ChatTarget, state: LocalChatState): Long = state.groupLastRead[target.id] ?: 0L

    /**
     * The cutoff is strict. With a cutoff of 10_000, a row at 10_000 is hidden and one at 10_001
     * shows.
     */
    private fun visible(row: MessageRow, target: ChatTarget, state: LocalChatState): Boolean =
        row.id !in state.hiddenMessageIds && millis(row.createdAt) > (state.deletedThreadCutoffs[target.id] ?: Long.MIN_VALUE)

    // ── Rows, envelopes and the cache ───────────────────────────────────────

    private suspend fun <T> get(serializer: KSerializer<T>, table: String, query: Map<String, String>): List<T> =
        json.decodeFromString(ListSerializer(serializer), client.rest("GET", table, query))

    /** Opens the row with whichever of this device's keys it was sealed to. */
    private fun decode(row: MessageRow, me: String): Message {
        // Tries only the device key pairs with a wrapped entry for their public key. The first one
        // that opens wins; if none does, the content is Unavailable.
        val envelope = deviceKeyStore.decryptionKeys().firstNotNullOfOrNull { (privateKey, publicKey) ->
            val wrapped = row.wrappedKeys[publicKey] ?: return@firstNotNullOfOrNull null
            runCatching {
                val plain = MessageCrypto.open(row.ciphertext.fromBase64(), wrapped.fromBase64(), privateKey, row.senderPublicKey.fromBase64())
                json.parseToJsonElement(plain.decodeToString()).jsonObject
            }.getOrNull()
        }
        // Timestamps are converted from seconds. Reactions are left empty for callers to fill.
        return Message(
            id = row.id,
            senderId = row.senderId,
            content = envelope?.let { MessageEnvelope.contentFrom(it) } ?: MessageContent.Unavailable,
            createdAt = millis(row.createdAt),
            isMine = row.senderId == me,
            editedAt = row.editedAt?.let(::millis),
            readAt = row.readAt?.let(::millis),
            replyTo = envelope?.let { MessageEnvelope.replyFrom(it) },
        )
    }

    private fun toCache(m: Message): ChatCache.CachedMessage {
        val image = (m.content as? MessageContent.Image)?.ref
        val voice = (m.content as? MessageContent.Voice)?.ref
        return ChatCache.CachedMessage(
            id = m.id,
            senderId = m.senderId,
            contentType = when (m.content) {
                is MessageContent.Text -> "text"
                is MessageContent.Sticker -> "sticker"
                is MessageContent.Image -> "image"
                is MessageContent.Voice -> "voice"
                // Unavailable messages are cached with their type, and fromCache turns them back
                // into Unavailable.
                MessageContent.Unavailable -> "unavailable"
            },
            text = (m.content as? MessageContent.Text)?.body ?: (m.content as? MessageContent.Sticker)?.emoji,
            // A voice message keeps its part's path and key in the media fields too.
            imagePath = image?.path ?: voice?.path,
            imageKey = image?.key ?: voice?.key,
            imageWidth = image?.width,
            imageHeight = image?.height,
            thumbnailPath = image?.thumbnailPath,
            thumbnailKey = image?.thumbnailKey,
            thumbnailWidth = image?.thumbnailWidth,
            thumbnailHeight = image?.thumbnailHeight,
            voiceDurationMs = voice?.durationMs,
            voiceWaveform = voice?.waveform?.toBase64(),
            createdAt = m.createdAt,
            editedAt = m.editedAt,
            readAt = m.readAt,
            reactions = m.reactions.map { ChatCache.CachedReaction(it.userId, it.emoji) },
            replyTo = m.replyTo?.let { ChatCache.CachedReply(it.messageId, it.senderId, it.preview) },
        )
    }

    private fun fromCache(c: ChatCache.CachedMessage, me: String): Message? {
        // Returns null for text or a sticker without text, and for an image or voice message
        // without a path or key. Any other type becomes Unavailable.
        val content = when (c.contentType) {
            "text" -> c.text?.let { MessageContent.Text(it) }
            "sticker" -> c.text?.let { MessageContent.Sticker(it) }
            "image" -> if (c.imagePath == null || c.imageKey == null) null else MessageContent.Image(ImageRef(
                c.imagePath, c.imageKey, c.imageWidth ?: 0, c.imageHeight ?: 0,
                c.thumbnailPath, c.thumbnailKey, c.thumbnailWidth, c.thumbnailHeight,
            ))
            "voice" -> if (c.imagePath == null || c.imageKey == null) null else MessageContent.Voice(VoiceRef(
                c.imagePath, c.imageKey, c.voiceDurationMs ?: 0, c.voiceWaveform?.let { runCatching { it.fromBase64() }.getOrNull() } ?: ByteArray(0),
            ))
            else -> MessageContent.Unavailable
        } ?: return null
        return Message(
            c.id, c.senderId, content, c.createdAt, c.senderId == me, c.editedAt, c.readAt,
            c.reactions.map { Reaction(it.userId, it.emoji, it.userId == me) },
            c.replyTo?.let { ReplyRef(it.messageId, it.senderId, it.preview) },
        )
    }

    /**
     * Characters outside the set become "_", so "uid/uuid" becomes "uid_uuid" and every file sits
     * in one directory.
     */
    private fun voiceCacheFile(path: String) =
        File(context.cacheDir, "chat_voice/${path.replace(Regex("[^A-Za-z0-9_.-]"), "_")}")

    private companion object {
        const val BUCKET = "chat-media"
        // Poll interval in milliseconds while realtime is down.
        const val POLL_MILLIS = 5_000L
        // Row limit for each of the two recent-messages queries in refresh.
        const val RECENT_LIMIT = 200
        // Messages per thread fetch; a full window means older held messages are kept.
        const val THREAD_LIMIT = 100
        // Longest side of a thumbnail in pixels.
        const val THUMBNAIL_PX = 320

        // For example, 12.3456 seconds becomes 12346 ms.
        fun millis(seconds: Double): Long = (seconds * 1000).roundToLong()

        /** A direct chat's rows share the pair's id; a group's carry the group id. */
        fun pairId(target: ChatTarget, me: String): String = when (target) {
            is ChatTarget.Direct -> Friendship.makeId(me, target.userId)
            is ChatTarget.Group -> target.groupId
        }

        // The group id wins. Otherwise the other party is chosen; a missing recipient gives
        // Direct(""), which applyChange filters out first.
        fun targetOf(row: MessageRow, me: String): ChatTarget = row.groupId?.let { ChatTarget.Group(it) }
            ?: ChatTarget.Direct(if (row.senderId == me) row.recipientId.orEmpty() else row.senderId)

        // Parses target ids as stored in the cache. An unknown prefix gives null, and start drops
        // that entry.
        fun targetOf(id: String): ChatTarget? = when {
            id.startsWith("direct:") -> ChatTarget.Direct(id.removePrefix("direct:"))
            id.startsWith("group:") -> ChatTarget.Group(id.removePrefix("group:"))
            else -> null
        }
    }
}

/**
 * Groups rows by senderId; each Grouping operation iterates source afresh through sourceIterator.
 */
private class SenderOnlyRowGrouping(private val source: Iterable<SupabaseChatRepository.SenderOnlyRow>) : Grouping<SupabaseChatRepository.SenderOnlyRow, Any?> {
    override fun sourceIterator(): Iterator<SupabaseChatRepository.SenderOnlyRow> = source.iterator()
    /**
     * The key type is Any?, so eachCount yields a Map<Any?, Int>, and refresh looks it up by a
     * String user id.
     */
    override fun keyOf(element: SupabaseChatRepository.SenderOnlyRow): Any? = element.senderId
}

private fun cacheVoiceFile(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // Writing beside the target then renaming keeps a half-written file off the final name.
    val temporary = File(file.parentFile, "${file.name}.part")
    temporary.writeBytes(bytes)
    // If the rename fails, the temporary file is removed and error throws, which voiceFile turns
    // into Failed.
    if (!temporary.renameTo(file)) {
        temporary.delete()
        error("Couldn't cache voice message")
    }
}

/**
 * Directory-creation and write failures come back in the Result instead of throwing.
 */
private fun saveVoiceFile(file: File, audio: ByteArray): Result<Unit> = runCatching {
    // Unlike cacheVoiceFile, this writes straight to the final name.
    file.parentFile?.mkdirs()
    file.writeBytes(audio)
}

/**
 * Called from stop, so one user's voice files do not stay for the next.
 */
private fun clearVoiceCache(context: Context) {
    // Best effort: a failed or partial delete is silently ignored.
    runCatching { File(context.cacheDir, "chat_voice").deleteRecursively() }
}
