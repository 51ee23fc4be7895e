/*
 * Sums up one chat thread: its target, latest message preview and time, who sent it, and unread
 * count.
 */
package app.gartevia.android.model

data class Conversation(
    val target: ChatTarget,
    val lastMessagePreview: String,
    val lastAt: Long,
    val lastFromMe: Boolean,
    val unreadCount: Int,
) {
    /**
     * Uses the target's prefixed key, so direct and group threads never share an id.
     */
    val id: String get() = target.id
}
