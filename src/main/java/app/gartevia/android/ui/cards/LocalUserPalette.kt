package app.gartevia.android.ui.cards

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import app.gartevia.android.ui.theme.ink

/** Colours that a card tile draws its outlines in. */
data class UserPalette(val secondary: Color)

/** Nothing provides another palette, so every tile reads this one: ink outlines. */
val LocalUserPalette = staticCompositionLocalOf { UserPalette(secondary = ink) }
