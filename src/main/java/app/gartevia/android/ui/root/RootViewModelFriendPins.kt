package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile

internal suspend fun RootViewModel.friendPins(
    user: AppUser?,
    profiles: Map<String, UserProfile>,
    locations: Map<String, LocationSnapshot>
): List<FriendPin> {
    val me = user?.id ?: return emptyList()
    // My own location is excluded, and users without a loaded profile get no pin even when a
    // location exists.
    return locations.entries
        .filter { it.key != me }
        .mapNotNull { (userId, location) ->
            profiles[userId]?.let { FriendPin(it, location) }
        }
}
