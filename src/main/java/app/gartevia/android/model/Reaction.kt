package app.gartevia.android.model

/** One user's emoji reaction, and whether it is your own. */
data class Reaction(val userId: String, val emoji: String, val isMine: Boolean)
