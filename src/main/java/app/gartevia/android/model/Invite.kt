/*
 * Describes a serializable invite whose timestamps share the epoch-millisecond clock, plus a
 * factory for new pending invites.
 */
package app.gartevia.android.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Invite(
    val id: String,
    val fromUserId: String,
    val createdAt: Long,
    val inviteExpiresAt: Long,
    val friendshipExpiresAt: Long? = null,
    val status: InviteStatus = InviteStatus.PENDING,
    val acceptedByUserId: String? = null
) {
    /**
     * Expired from the exact millisecond inviteExpiresAt is reached, whatever the status.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() >= inviteExpiresAt

    companion object {
        /**
         * Assigns a random UUID id and the current time as createdAt; acceptedByUserId stays null.
         */
        fun make(
            fromUserId: String,
            inviteExpiresAt: Long,
            friendshipExpiresAt: Long?
        ): Invite = Invite(
            id = UUID.randomUUID().toString(),
            fromUserId = fromUserId,
            createdAt = System.currentTimeMillis(),
            inviteExpiresAt = inviteExpiresAt,
            friendshipExpiresAt = friendshipExpiresAt,
            status = InviteStatus.PENDING
        )
    }
}
