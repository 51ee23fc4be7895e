package app.gartevia.android.net.pickary

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// MARK: - Casts a JSON element to a JSON object.

internal inline fun JsonElement?.jsonObject(): JsonObject = this as JsonObject
