/*
 * Serializable record of a user's coordinates at a timestamp, with optional accuracy.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationSnapshot(
    val userId: String,
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracyMeters: Float? = null,
    val timestamp: Long,
)
