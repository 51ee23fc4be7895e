package app.gartevia.android.ui.root

import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget

internal class ChatGroupLookup {
    suspend operator fun invoke(
        activeChat: ChatTarget?,
        groups: List<ChatGroup>,
    ): ChatGroup? {
        // Only group chats resolve to a group; direct chats and no active chat give null.
        val groupTarget = activeChat as? ChatTarget.Group ?: return null
        return groups.firstOrNull { it.id == groupTarget.groupId }
    }
}
