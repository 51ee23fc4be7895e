/*
 * Links the app can open: an invite id, or the session tokens from a password reset.
 */
package app.gartevia.android.deeplink

sealed class DeepLink {
    data class Invite(val inviteId: String) : DeepLink()
    data class PasswordReset(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Double,
    ) : DeepLink()
}
