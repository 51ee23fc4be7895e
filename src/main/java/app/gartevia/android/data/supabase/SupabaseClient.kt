package app.gartevia.android.data.supabase

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Converts an untyped [Map] to a [JsonObject]; unknown value types are written as their string form. */
internal fun Map<String, Any?>.toJsonObject(): JsonObject = buildJsonObject {
    // Float, Short, nested maps and lists fall to the else branch, so 1.5f is sent as the string
    // "1.5", not a number.
    for ((key, value) in this@toJsonObject) {
        when (value) {
            // A null value keeps its key as an explicit JSON null instead of dropping it.
            null -> put(key, JsonNull)
            is String -> put(key, value)
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Double -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}
