/*
 * Holds a chat group's id, name and creation time as a plain value.
 */
package app.gartevia.android.model

data class ChatGroup(
    val id: String,
    val name: String,
    val createdAt: Long,
)
