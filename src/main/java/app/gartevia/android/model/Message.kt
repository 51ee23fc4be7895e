/*
 * Holds a message's content, times, reactions and reply, plus a voice-duration formatter.
 */
package app.gartevia.android.model

import java.util.Locale
import kotlin.ranges.coerceAtLeast

data class Message(
    val id: String,
    val senderId: String,
    val content: MessageContent,
    val createdAt: Long,
    val isMine: Boolean,
    val editedAt: Long? = null,
    val readAt: Long? = null,
    val reactions: List<Reaction> = emptyList(),
    val replyTo: ReplyRef? = null,
)

/** Formats a duration in milliseconds as "m:ss", rounded to the nearest second. */
fun formatVoiceDuration(ms: Long): String {
    /**
     * Negatives become zero, and adding 500 before dividing rounds half up, so 1499 ms gives 1
     * second and 1500 gives 2.
     */
    val totalSeconds = (ms.coerceAtLeast(0) + 500) / 1000
    /**
     * Minutes are not capped, so 3600000 ms prints 60:00.
     */
    return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
}
