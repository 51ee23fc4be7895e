package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser
import app.gartevia.android.model.UserProfile

internal suspend fun RootViewModel.currentProfile(
    user: AppUser?,
    profiles: Map<String, UserProfile>
): UserProfile? {
    if (user == null) return null
    val id = user.id ?: return null
    // Null when signed out, the id is missing, or no profile is loaded.
    return profiles[id]
}
