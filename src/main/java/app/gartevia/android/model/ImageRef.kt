/*
 * Describes an image by path, key and pixel size, with optional thumbnail fields.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

/**
 * Thumbnail fields default to null, so serialized input without them still decodes.
 */
@Serializable
data class ImageRef(
    val path: String,
    val key: String,
    val width: Int,
    val height: Int,
    val thumbnailPath: String? = null,
    val thumbnailKey: String? = null,
    val thumbnailWidth: Int? = null,
    val thumbnailHeight: Int? = null,
)
