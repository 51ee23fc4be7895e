package app.gartevia.android.model

/**
 * A reply's jump target and one-line preview content.
 */
data class ReplyRef(val messageId: String, val senderId: String, val preview: String)
