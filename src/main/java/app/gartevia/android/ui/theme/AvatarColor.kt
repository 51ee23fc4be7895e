package app.gartevia.android.ui.theme

import androidx.compose.ui.graphics.Color

/** Colour and letters of an avatar that has no photo. */
object AvatarColor {
    // Mid-dark tones, so white initials stay readable on each of them.
    private val palette = listOf(
        Color(0xFF2F6FDE), Color(0xFFD0613A), Color(0xFF2E8B62),
        Color(0xFF8657C8), Color(0xFFC7436A), Color(0xFF23879B),
    )

    /** The same id always gets the same colour, on every start. */
    fun colorFor(id: String): Color = palette[Math.floorMod(id.hashCode(), palette.size)]

    /** First letters of the first two words, upper-cased; null when the name is blank. */
    fun initialsFor(name: String): String? = name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { String(Character.toChars(it.codePointAt(0))).uppercase() }
        .ifEmpty { null }
}
