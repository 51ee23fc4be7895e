/*
 * Serializable user record holding an id, email and display name.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
data class AppUser(
    val id: String,
    val email: String,
    val displayName: String,
)
