package app.gartevia.android.data.social

import app.gartevia.android.model.Friendship
import app.gartevia.android.model.SharingPolicy

/**
 * Whether a viewer may see a sharer's location.
 */
object SharingVisibility {

    /**
     * @param sharerId the other party.
     * @param sharerPolicy the sharer's own policy.
     * @param friendship the friendship between sharer and viewer.
     */
    fun canViewerSeeLocation(
        sharerId: String,
        sharerPolicy: SharingPolicy,
        friendship: Friendship,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // 1. Sharer has paused sharing.
        if (sharerPolicy.pauseSharing) return false

        // 2. The friendship does not share the sharer's location.
        if (!friendship.sharesLocation(sharerId)) return false

        // 3. Temporary share has expired.
        val expiresAt = friendship.expiresAt
        // Expiry is inclusive. For example, with expiresAt 1000 and nowMillis 1000 the share is
        // already hidden.
        if (expiresAt != null && expiresAt <= nowMillis) return false

        // 4. A permanent share needs `allowApprovedFriends`; a temporary one needs
        //    `allowTemporaryInvites`.
        return if (friendship.expiresAt == null) {
            // Reached only for a live share, after pause and sharesLocation, which both win over
            // these flags. Which flag applies depends only on whether expiresAt is null.
            sharerPolicy.allowApprovedFriends
        } else {
            sharerPolicy.allowTemporaryInvites
        }
    }
}
