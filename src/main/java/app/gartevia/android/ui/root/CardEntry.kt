package app.gartevia.android.ui.root

import app.gartevia.android.model.UserProfile

/**
 * Card entry — a profile plus whether it is still awaiting approval.
 */
data class CardEntry(val profile: UserProfile, val awaitingApproval: Boolean)
