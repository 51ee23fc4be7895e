/*
 * Draws one conversation in the list of forward targets as a full-width text button, and tapping
 * it passes that conversation's target to onPick. For a direct chat the title comes from the other
 * user's profile, and for a group chat it comes from the group's name.
 */
package app.gartevia.android.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Conversation
import app.gartevia.android.model.UserProfile

internal class ForwardMessageItem(
    private val items: List<Conversation>,
    private val profiles: Map<String, UserProfile>,
    private val contactFallback: String,
    private val groups: List<ChatGroup>,
    private val groupFallback: String,
    private val onPick: (ChatTarget) -> Unit,
) {
    @Composable
    operator fun invoke(
        lazyItem: LazyItemScope,
        index: Int,
    ) {
        val conversation = items[index]
        val target = conversation.target
        // Because the when is used as a value, it must cover every target kind. A missing profile,
        // a missing display name or no group with that id falls back to the caller's label. The
        // group lookup scans the list and takes the first matching id.
        val title =
            when (target) {
                is ChatTarget.Direct -> profiles[target.userId]?.user?.displayName ?: contactFallback
                is ChatTarget.Group -> groups.find { it.id == target.groupId }?.name ?: groupFallback
            }
        TextButton(
            onClick = { onPick(conversation.target) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(title, modifier = Modifier.fillMaxWidth())
        }
    }
}
