package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/** Binds an option to a position. ref is "<kind>:<value>"; the "hidden" kind uses the hidden position text. */
@Serializable
data class OptionBinding(val optionId: String, val ref: String) {
    fun positionText(strings: Strings): String {
        val parts = ref.split(":")
        // A ref with zero or several colons, such as "a:b:c", is returned unchanged.
        if (parts.size != 2) return ref
        val pattern = if (parts[0] == "hidden") strings.hiddenPosition else strings.linePosition
        return pattern.format(parts[1])
    }
}
