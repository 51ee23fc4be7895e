package app.gartevia.android.ui.map

/** Marker 携带的居民标记（id + 是否「我」）。 */
internal data class PersonTag(val id: String, val isMe: Boolean)
