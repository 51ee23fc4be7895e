package app.gartevia.android.model

import android.content.Context
import app.gartevia.android.R

/**
 * What a chat message carries: text, a sticker, a photo, or a voice message.
 */
sealed class MessageContent {
    /**
     * Text and Sticker pass their strings through unchanged in both previews, so neither is
     * translated.
     */
    data class Text(val body: String) : MessageContent()
    data class Sticker(val emoji: String) : MessageContent()

    /** A photo, referenced by [ref]. */
    data class Image(val ref: ImageRef) : MessageContent()

    /** A voice message, referenced by [ref]. */
    data class Voice(val ref: VoiceRef) : MessageContent()

    /** Content this device can't show, such as a message sent before it was set up. */
    data object Unavailable : MessageContent()

    /** A one-line summary of the content, with fixed English text. */
    val preview: String
        get() = when (this) {
            is Text -> body
            is Sticker -> emoji
            is Image -> "📷 Photo"
            is Voice -> "🎤 Voice message (${formatVoiceDuration(ref.durationMs)})"
            // Both previews list every subclass without an else branch, so a new subclass won't
            // compile until both are updated.
            Unavailable -> "🔒 Sent before this device was set up"
        }

    /** The same one-line summary as [preview], resolved through string resources. */
    fun localizedPreview(context: Context): String = when (this) {
        is Text -> body
        is Sticker -> emoji
        is Image -> context.getString(R.string.chat_preview_photo)
        is Voice -> context.getString(
            R.string.chat_preview_voice,
            formatVoiceDuration(ref.durationMs),
        )
        // Keep these cases in step with preview above.
        Unavailable -> context.getString(R.string.chat_message_unavailable)
    }
}
