package app.gartevia.android.ui.root

import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile

/** A friend pin: their profile plus a location snapshot. */
data class FriendPin(val profile: UserProfile, val location: LocationSnapshot)
