package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.UserProfile

internal suspend fun RootViewModel.cardEntries(
    user: AppUser?,
    profiles: Map<String, UserProfile>,
    friendships: List<Friendship>
): List<CardEntry> {
    val me = user?.id ?: return emptyList()
    val mine = friendships.filter { it.createdBy == me && !it.approved }
    val mineOthers = mine.map { it.otherParticipant(me) }.toSet()
    return friendships
        .filter { it.otherParticipant(me) !in mineOthers }
        .mapNotNull { f ->
            profiles[f.otherParticipant(me)]?.let { profile ->
                CardEntry(profile, !f.approved && f.createdBy != me)
            }
        }
}
