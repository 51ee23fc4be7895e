package app.gartevia.android.data.social

import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Conversation
import app.gartevia.android.model.GroupMember
import app.gartevia.android.model.ImageRef
import app.gartevia.android.model.Message
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.model.VoiceRef
import kotlinx.coroutines.flow.StateFlow

/**
 * Direct messaging: one-to-one and group chats.
 */
interface ChatRepository {
    /** Chats you're in. */
    val conversations: StateFlow<List<Conversation>>

    /** Send on Return (vs. a dedicated send button). */
    var returnToSend: Boolean

    /** Whether marking a chat read sends read receipts. */
    var sendReadReceipts: Boolean

    /** The chat accent palette id. */
    var chatAccentPaletteId: String

    /** Loaded messages per chat, keyed by chat target. */
    val messagesByTarget: StateFlow<Map<String, List<Message>>>

    /** Groups you belong to. */
    val groups: StateFlow<List<ChatGroup>>

    /** Total unread count. */
    val unreadCount: StateFlow<Int>

    /**
     * Pairs with [stop]. The StateFlows above are only meaningful for the [userId] passed here.
     */
    fun start(userId: String)
    fun stop()

    /** A chat was opened. */
    fun openThread(target: ChatTarget)

    /** Marks the chat read. */
    fun markRead(target: ChatTarget)

    /** Leave the current chat. */
    fun closeThread()

    /** A push for this chat just arrived. */
    fun onChatPush(target: ChatTarget)

    /**
     * [onFailed] defaults to a no-op, so a caller that passes nothing gets no signal when the send
     * fails. A null [replyTo] sends a plain message with no reply keys.
     */
    fun sendText(target: ChatTarget, text: String, replyTo: ReplyRef? = null, onFailed: () -> Unit = {})

    /** A sticker message whose body is the emoji itself. See [MessageContent.Sticker]. */
    fun sendSticker(target: ChatTarget, emoji: String, replyTo: ReplyRef? = null)

    /** Sends a voice note; its duration and waveform travel in the envelope. */
    suspend fun sendVoice(
        target: ChatTarget,
        audio: ByteArray,
        durationMs: Long,
        waveform: ByteArray,
        replyTo: ReplyRef? = null,
    )

    /** Sends a photo. */
    suspend fun sendImage(target: ChatTarget, bytes: ByteArray, replyTo: ReplyRef? = null)

    /** Fetches the bytes of an image part, the thumbnail when [thumbnail] is set. */
    suspend fun imageBytes(target: ChatTarget, ref: ImageRef, thumbnail: Boolean): ByteArray?

    /** Fetches a voice part for playback. */
    suspend fun voiceFile(target: ChatTarget, ref: VoiceRef): VoiceFileResult

    fun unsend(id: String, target: ChatTarget)
    /**
     * Edit, unsend and delete-for-me all find the message by [id] within [target] and return
     * nothing, so their effect shows only through [messagesByTarget].
     */
    fun editMessage(id: String, target: ChatTarget, newText: String)
    fun deleteForMe(id: String, target: ChatTarget)

    /** Hides the chat's messages from me. */
    fun deleteThreadForMe(target: ChatTarget)

    /** The group's members with their roles. */
    suspend fun groupMemberRoles(groupId: String): List<GroupMember>

    /**
     * [unreact] takes no emoji, unlike [react], so it cannot choose which of several reactions to
     * remove.
     */
    fun react(messageId: String, target: ChatTarget, emoji: String)
    fun unreact(messageId: String, target: ChatTarget)

    /**
     * The only group call that suspends and returns a value, the new group's id, or null when the
     * group could not be created. The other group calls return nothing to await.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): String?
    fun addGroupMembers(groupId: String, memberIds: List<String>)
    fun removeGroupMember(groupId: String, userId: String)
    fun leaveGroup(groupId: String)

    /** The device key changed. */
    fun onDeviceKeyChanged()

    /**
     * The caller must report foreground and background changes. Connection state is observed
     * separately through [isRealtimeConnected].
     */
    fun onAppForeground()

    fun onAppBackground()

    val isRealtimeConnected: StateFlow<Boolean>
}
