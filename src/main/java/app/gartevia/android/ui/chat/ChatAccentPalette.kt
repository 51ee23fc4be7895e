/*
 * Holds the chat bubble palettes as a fixed list of four entries, each pairing a bubble color with
 * the text color drawn on it. paletteFor resolves a palette from an id and falls back to the first
 * entry.
 */
package app.gartevia.android.ui.chat

import androidx.compose.ui.graphics.Color

import app.gartevia.android.R

/**
 * Палитра пузырей чата: цвет пузыря и цвет текста на нём.
 */
data class ChatAccentPalette(
    val id: String,
    val titleRes: Int,
    val bubbleColor: Color,
    val inkColor: Color,
) {
    companion object {
        /**
         * Equals the id of all[0], so the default and the fallback in paletteFor give the same
         * palette.
         */
        const val DEFAULT_ID = "orange"
        const val STORAGE_KEY = "chat_accent_palette"

        val all = listOf(
            ChatAccentPalette(
                id = "orange",
                titleRes = R.string.chat_palette_orange,
                bubbleColor = Color(0xFFFF9500),
                inkColor = Color.White,
            ),
            ChatAccentPalette(
                id = "lightCard",
                titleRes = R.string.chat_palette_light_card,
                bubbleColor = Color(0.97f, 0.96f, 0.91f),
                inkColor = Color(0.16f, 0.15f, 0.13f),
            ),
            ChatAccentPalette(
                id = "blueGreen",
                titleRes = R.string.chat_palette_blue_green,
                bubbleColor = Color(0.08f, 0.55f, 0.53f),
                inkColor = Color.White,
            ),
            ChatAccentPalette(
                id = "blueViolet",
                titleRes = R.string.chat_palette_blue_violet,
                bubbleColor = Color(0.42f, 0.38f, 0.86f),
                inkColor = Color.White,
            ),
        )

        /**
         * Ids are compared exactly, so an unknown or empty id, or "Orange", returns all[0] rather
         * than failing.
         */
        fun paletteFor(id: String): ChatAccentPalette = all.firstOrNull { it.id == id } ?: all[0]
    }
}
