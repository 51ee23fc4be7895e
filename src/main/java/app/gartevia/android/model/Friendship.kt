package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Friendship(
    val id: String,
    val userA: String,
    val userB: String,
    val createdAt: Long,
    val expiresAt: Long? = null,
    val createdBy: String? = null,
    val approved: Boolean = true
) {
    fun otherParticipant(userId: String): String = if (userA == userId) userB else userA

    fun involves(userId: String): Boolean = userA == userId || userB == userId

    /**
     * True for the participant who asked to connect by accepting the other's invite; the creator
     * (the inviter) is the one whose sharing waits on approval.
     */
    fun isInitiator(userId: String): Boolean = involves(userId) && createdBy != userId

    /**
     * Only the creator's sharing waits on approval; the other participant always shares.
     */
    fun sharesLocation(participantId: String): Boolean =
        createdBy != participantId || approved

    companion object {
        /**
         * Sorting makes the id order-independent: ("b", "a") and ("a", "b") both give
         * friendship_a_b.
         */
        fun makeId(uid1: String, uid2: String): String {
            val sorted = if (uid1 < uid2) Pair(uid1, uid2) else Pair(uid2, uid1)
            return "friendship_${sorted.first}_${sorted.second}"
        }
    }
}
