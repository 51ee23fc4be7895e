package app.gartevia.android.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatCache.saveConversations(
    userId: String,
    conversations: List<ChatCache.CachedConversation>
): Unit = withContext(Dispatchers.IO) {
    // The snapshot stores userId beside the rows, and each save replaces the whole file with this
    // list.
    val snapshot = ChatCache.ConversationsSnapshot(
        userId,
        conversations.map {
            ChatCache.ConversationRow(
                it.targetId,
                it.lastMessagePreview,
                it.lastAt,
                it.lastFromMe,
                it.unreadCount
            )
        }
    )
    // Encoding or write failures are swallowed, so saving never throws to the caller.
    runCatching {
        conversationsFile.writeText(
            json.encodeToString(ChatCache.ConversationsSnapshot.serializer(), snapshot)
        )
    }
}
