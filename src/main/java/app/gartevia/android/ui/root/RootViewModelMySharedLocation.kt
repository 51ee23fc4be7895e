package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser
import app.gartevia.android.model.LocationSnapshot

internal suspend fun RootViewModel.mySharedLocation(
    user: AppUser?,
    locations: Map<String, LocationSnapshot>
): LocationSnapshot? {
    val id = user?.id ?: return null
    // Null when signed out or no snapshot exists under my id.
    return locations[id]
}
