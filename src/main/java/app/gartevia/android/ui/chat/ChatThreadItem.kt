/*
 * Renders one row of a chat thread, chosen by index, inside a lazy list. A row with a day
 * separator label draws a DaySeparator, a row with a message draws a MessageBubble, and a row with
 * neither draws nothing. Taps on a bubble's actions or image write the message or file id into
 * mutable states shared with the caller.
 */
package app.gartevia.android.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.gartevia.android.R
import app.gartevia.android.model.Message
import app.gartevia.android.model.UserProfile
import app.gartevia.android.ui.root.RootViewModel

internal class ChatThreadItem(
    private val items: List<ThreadRow>,
    private val isGroup: Boolean,
    private val viewModel: RootViewModel,
    private val voicePlayer: VoicePlaybackController,
    private val profiles: State<Map<String, UserProfile>>,
    private val actionsForMessage: MutableState<Message?>,
    private val viewingImage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        lazyItem: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The separator is checked first, so a row holding both a separator and a message shows
        // only the separator.
        when {
            item.daySeparator != null -> {
                DaySeparator(label = item.daySeparator)
            }

            item.message != null -> {
                val fallbackSender = stringResource(R.string.chat_member)
                // Sender names appear only on other people's messages in group chats. An unknown
                // sender or a missing display name falls back to the localized member label.
                val senderName =
                    if (!isGroup || item.message.isMine) {
                        null
                    } else {
                        profiles.value[item.message.senderId]?.user?.displayName ?: fallbackSender
                    }
                // Delivery status is shown only outside group chats.
                MessageBubble(
                    message = item.message,
                    senderName = senderName,
                    showStatus = !isGroup,
                    accentPalette = ChatAccentPalette.paletteFor(viewModel.chatAccentPaletteId),
                    onActions = { actionsForMessage.value = item.message },
                    onOpenImage = { fileId -> viewingImage.value = fileId },
                    voicePlayer = voicePlayer,
                    viewModel = viewModel,
                )
            }
        }
    }
}
