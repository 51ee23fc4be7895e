/*
 * Keeps a per-user chat cache as JSON files in an app-private directory: one file per thread, one
 * for the conversation list, and one for local-only state. Each snapshot stores the userId it was
 * written for. Each loader treats a missing file, an unparseable file, or one written for a
 * different user the same way: it returns null, or a fresh LocalChatState for local state. Saves
 * are suspend functions on a single-thread dispatcher and swallow any failure, while loads and
 * deletes run directly on the caller's thread.
 */
package app.gartevia.android.data.local

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ChatCache(context: Context) {
    /**
     * The directory is created once, at construction; later writes assume it still exists, and any
     * IO error is absorbed by their runCatching.
     */
    private val dir = File(context.applicationContext.filesDir, "chat_cache").apply { mkdirs() }
    /**
     * With ignoreUnknownKeys, a file holding fields these classes lack still decodes instead of
     * failing and being treated as a cache miss.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Single-threaded so that writes to the cache files run one after another.
    private val writeDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    @Serializable
    data class CachedReaction(val userId: String, val emoji: String)

    @Serializable
    data class CachedReply(val messageId: String, val senderId: String, val preview: String)

    /**
     * Every field except id, senderId, contentType and createdAt has a default, so JSON missing
     * those keys still decodes; createdAt also sets the order used when a thread is saved.
     */
    @Serializable
    data class CachedMessage(
        val id: String,
        val senderId: String,
        val contentType: String,
        val text: String? = null,
        val imagePath: String? = null,
        val imageKey: String? = null,
        val imageWidth: Int? = null,
        val imageHeight: Int? = null,
        val thumbnailPath: String? = null,
        val thumbnailKey: String? = null,
        val thumbnailWidth: Int? = null,
        val thumbnailHeight: Int? = null,
        val voiceDurationMs: Long? = null,
        val voiceWaveform: String? = null,
        val createdAt: Long,
        val editedAt: Long? = null,
        val readAt: Long? = null,
        val reactions: List<CachedReaction> = emptyList(),
        val replyTo: CachedReply? = null
    )

    /**
     * Not serializable itself; the conversation save and load copy it field by field to and from
     * ConversationRow.
     */
    data class CachedConversation(
        val targetId: String,
        val lastMessagePreview: String,
        val lastAt: Long,
        val lastFromMe: Boolean,
        val unreadCount: Int
    )

    @Serializable
    private data class ThreadSnapshot(
        val userId: String,
        val messages: List<CachedMessage>
    )

    @Serializable
    private data class ConversationRow(
        val targetId: String,
        val lastMessagePreview: String,
        val lastAt: Long,
        val lastFromMe: Boolean,
        val unreadCount: Int
    )

    @Serializable
    private data class ConversationsSnapshot(
        val userId: String,
        val conversations: List<ConversationRow>
    )

    /**
     * The defaults let a file missing any of the three collections decode with that collection
     * empty.
     */
    @Serializable
    private data class LocalStateSnapshot(
        val userId: String,
        val hiddenMessageIds: Set<String> = emptySet(),
        val deletedThreadCutoffs: Map<String, Long> = emptyMap(),
        val groupLastRead: Map<String, Long> = emptyMap()
    )

    // ── Threads ─────────────────────────────────────────────────────────────

    fun loadThread(userId: String, threadId: String): List<CachedMessage>? {
        val file = threadFile(threadId)
        // A missing file, a decode failure and a user mismatch all return null, so callers cannot
        // tell these cases apart.
        if (!file.exists()) return null
        val snap = runCatching { json.decodeFromString<ThreadSnapshot>(file.readText()) }.getOrNull()
            ?: return null
        if (snap.userId != userId) return null
        return snap.messages
    }

    /**
     * distinct keeps a repeated id from reading its file twice; ids whose load returns null are
     * left out of the map instead of mapping to null.
     */
    fun loadThreads(userId: String, threadIds: List<String>): Map<String, List<CachedMessage>> =
        threadIds.distinct().mapNotNull { id -> loadThread(userId, id)?.let { id to it } }.toMap()

    suspend fun saveThread(userId: String, threadId: String, messages: List<CachedMessage>) {
        withContext(writeDispatcher) {
            runCatching {
                // Sorts oldest first, then keeps the newest MAX_PER_THREAD. For example, 350
                // messages are stored as the 300 with the latest createdAt, in ascending order.
                // The sort is stable, so equal timestamps keep their input order.
                val capped = messages
                    .sortedBy { it.createdAt }
                    .takeLast(MAX_PER_THREAD)
                // writeText replaces the whole file, so each save is a full snapshot and drops any
                // messages not passed in this call.
                threadFile(threadId).writeText(
                    json.encodeToString(ThreadSnapshot(userId = userId, messages = capped))
                )
            }
        }
    }

    // ── Conversations list ─────────────────────────────────────────────────

    fun loadConversations(userId: String): List<CachedConversation>? {
        if (!conversationsFile.exists()) return null
        val snap = runCatching {
            json.decodeFromString<ConversationsSnapshot>(conversationsFile.readText())
        }.getOrNull() ?: return null
        if (snap.userId != userId) return null
        return snap.conversations.map {
            CachedConversation(
                targetId = it.targetId,
                lastMessagePreview = it.lastMessagePreview,
                lastAt = it.lastAt,
                lastFromMe = it.lastFromMe,
                unreadCount = it.unreadCount
            )
        }
    }

    suspend fun saveConversations(userId: String, conversations: List<CachedConversation>) {
        withContext(writeDispatcher) {
            runCatching {
                conversationsFile.writeText(
                    json.encodeToString(
                        ConversationsSnapshot(
                            userId = userId,
                            conversations = conversations.map {
                                ConversationRow(
                                    targetId = it.targetId,
                                    lastMessagePreview = it.lastMessagePreview,
                                    lastAt = it.lastAt,
                                    lastFromMe = it.lastFromMe,
                                    unreadCount = it.unreadCount
                                )
                            }
                        )
                    )
                )
            }
        }
    }

    /**
     * Runs on the caller's thread, outside writeDispatcher, so a saveThread still queued for the
     * same id can write the file again after this delete.
     */
    fun clearThread(threadId: String) {
        runCatching { threadFile(threadId).delete() }
    }

    fun clear() {
        // Deletes every file in the directory, including the conversation list and local state; if
        // listFiles returns null, nothing happens.
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }

    // ── Local-only state (hidden messages, deleted-thread cutoffs, group reads) ──

    fun loadLocalState(userId: String): LocalChatState {
        if (!localStateFile.exists()) return LocalChatState()
        val snap = runCatching {
            json.decodeFromString<LocalStateSnapshot>(localStateFile.readText())
        }.getOrNull() ?: return LocalChatState()
        // State saved for another user is ignored and never merged, so a user switch starts from
        // an empty LocalChatState.
        if (snap.userId != userId) return LocalChatState()
        return LocalChatState(
            hiddenMessageIds = snap.hiddenMessageIds,
            deletedThreadCutoffs = snap.deletedThreadCutoffs,
            groupLastRead = snap.groupLastRead
        )
    }

    suspend fun saveLocalState(userId: String, state: LocalChatState) {
        withContext(writeDispatcher) {
            runCatching {
                localStateFile.writeText(
                    json.encodeToString(
                        LocalStateSnapshot(
                            userId = userId,
                            hiddenMessageIds = state.hiddenMessageIds,
                            deletedThreadCutoffs = state.deletedThreadCutoffs,
                            groupLastRead = state.groupLastRead
                        )
                    )
                )
            }
        }
    }

    /**
     * Built from the sanitized id, so two ids that differ only in replaced characters share one
     * file.
     */
    private fun threadFile(threadId: String): File =
        File(dir, "t_${sanitize(threadId)}.json")

    private val localStateFile: File get() = File(dir, "local_state.json")

    private val conversationsFile: File get() = File(dir, "conversations.json")

    /**
     * Replaces each character outside letters, digits, underscore, dot and hyphen with an
     * underscore. For example, "a/b:c" becomes "a_b_c", the same result as for "a_b_c" itself.
     */
    private fun sanitize(id: String): String = id.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    companion object {
        /** Maximum number of messages kept per thread file. */
        private const val MAX_PER_THREAD = 300
    }
}
