package app.gartevia.android.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatCache.saveThread(
    userId: String,
    messages: List<ChatCache.CachedMessage>,
    threadId: String
): Unit = withContext(Dispatchers.IO) {
    // Only the most recent 300 messages of a thread are kept on disk.
    val snapshot = ChatCache.ThreadSnapshot(
        userId,
        messages.takeLast(300)
    )
    // Each thread gets its own file; a failed write is swallowed, not reported.
    runCatching {
        threadFile(threadId).writeText(
            json.encodeToString(ChatCache.ThreadSnapshot.serializer(), snapshot)
        )
    }
}
