package app.gartevia.android.ui.root

import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Message

internal class ChatMessagesLookup {
    /**
     * No active chat, or nothing stored under its id, gives an empty list.
     */
    suspend operator fun invoke(
        activeChat: ChatTarget?,
        messagesByChatId: Map<String, List<Message>>,
    ): List<Message> = activeChat?.let { messagesByChatId[it.id] } ?: emptyList()
}
