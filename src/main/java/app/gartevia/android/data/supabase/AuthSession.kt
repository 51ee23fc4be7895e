package app.gartevia.android.data.supabase

/** Logged-in session. */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
    val userId: String,
    val email: String,
)
