package app.gartevia.android.ui.root

import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.UserProfile

internal class ChatProfileLookup {
    suspend operator fun invoke(
        activeChat: ChatTarget?,
        profiles: Map<String, UserProfile>,
    ): UserProfile? {
        // Only direct chats map to a profile; groups and no active chat give null.
        val directTarget = activeChat as? ChatTarget.Direct ?: return null
        return profiles[directTarget.userId]
    }
}
