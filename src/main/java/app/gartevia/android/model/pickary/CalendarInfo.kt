package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/** Calendar facts of the cast moment: the server's local wall clock and the hour pillar (时柱). */
@Serializable
data class CalendarInfo(
    val localWallClock: String? = null,
    val timeGanzhi: String? = null,
)
