package app.gartevia.android.ui.root

import app.gartevia.android.data.social.VoiceFileResult
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forwards the message content to a chat. Re-sends text/sticker directly;
 * fetches image/voice content from the source chat and re-sends the bytes.
 * Returns quietly when the content can't be fetched; send failures are ignored.
 */
internal suspend fun RootViewModel.forwardChatMessage(
    message: Message,
    destination: ChatTarget,
    source: ChatTarget
) {
    when (val content = message.content) {
        is MessageContent.Text -> chatRepository.sendText(destination, content.body)
        is MessageContent.Sticker -> chatRepository.sendSticker(destination, content.emoji)
        is MessageContent.Image -> {
            val bytes = chatRepository.imageBytes(source, content.ref, false)
                ?: return
            runCatching { chatRepository.sendImage(destination, bytes) }
        }
        is MessageContent.Voice -> {
            // Only a Ready voice file is forwarded; any other result ends silently.
            val file = (chatRepository.voiceFile(source, content.ref) as? VoiceFileResult.Ready)?.file
                ?: return
            val bytes = runCatching {
                // File reading runs on the IO dispatcher; a read failure aborts the forward.
                withContext(Dispatchers.IO) { file.readBytes() }
            }.getOrNull() ?: return
            runCatching {
                // Duration and waveform come from the original ref, not from the re-read bytes.
                chatRepository.sendVoice(
                    destination,
                    bytes,
                    content.ref.durationMs,
                    content.ref.waveform
                )
            }
        }
        // Unavailable content has nothing to forward, so this is a no-op.
        MessageContent.Unavailable -> Unit
    }
}
