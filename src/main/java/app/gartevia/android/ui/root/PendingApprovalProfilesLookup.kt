package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.UserProfile

internal class PendingApprovalProfilesLookup {
    suspend operator fun invoke(
        currentUser: AppUser?,
        profiles: Map<String, UserProfile>,
        friendships: List<Friendship>,
    ): List<UserProfile> {
        val selfId = currentUser?.id ?: return emptyList()
        // Keeps unapproved requests this user sent; participants without a loaded profile are
        // dropped by mapNotNull.
        val outgoingPending =
            friendships.filter { it.createdBy == selfId && !it.approved }
        return outgoingPending.mapNotNull { friendship ->
            profiles[friendship.otherParticipant(selfId)]
        }
    }
}
