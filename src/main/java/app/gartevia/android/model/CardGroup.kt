/*
 * Holds a card group's id, owner, name, location-sharing flag and creation time.
 */
package app.gartevia.android.model

data class CardGroup(
    val id: String,
    val ownerId: String,
    val name: String,
    val shareLocation: Boolean,
    val createdAt: Long,
)
