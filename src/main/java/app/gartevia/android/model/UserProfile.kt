package app.gartevia.android.model

import kotlinx.serialization.Serializable

/**
 * Perfil do utilizador.
 */
@Serializable
data class UserProfile(
    val user: AppUser,
    val sharingPolicy: SharingPolicy = SharingPolicy.defaults,
    val createdAt: Long = 0,
    /** Foto de perfil em base64. */
    val avatarBase64: String? = null,
    /** Cartao digital pessoal. */
    val card: BusinessCard? = null,
)
