package app.gartevia.android.model

/**
 * Only the first five fields are required; the rest default to null or empty.
 */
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
