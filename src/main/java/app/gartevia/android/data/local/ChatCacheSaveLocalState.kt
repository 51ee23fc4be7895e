package app.gartevia.android.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatCache.saveLocalState(userId: String, state: LocalChatState): Unit =
    withContext(Dispatchers.IO) {
        val snapshot = ChatCache.LocalStateSnapshot(
            userId,
            state.hiddenMessageIds,
            state.deletedThreadCutoffs,
            state.groupLastRead
        )
        // Runs on the IO dispatcher; failures are swallowed, and each save overwrites the whole
        // file.
        runCatching {
            localStateFile.writeText(
                json.encodeToString(ChatCache.LocalStateSnapshot.serializer(), snapshot)
            )
        }
    }
