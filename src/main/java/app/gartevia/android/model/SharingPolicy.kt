/*
 * Holds three sharing switches, serializable; fields missing on decode take their defaults.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

/** Coarse visibility policy. */
@Serializable
data class SharingPolicy(
    val pauseSharing: Boolean = false,
    val allowApprovedFriends: Boolean = true,
    val allowTemporaryInvites: Boolean = true,
) {
    companion object {
        /**
         * Sharing unpaused, with approved friends and temporary invites both allowed.
         */
        val defaults = SharingPolicy()
    }
}
