package app.gartevia.android.ui.pickary

import androidx.compose.ui.graphics.Color

// Pickary accents

data class Accents(
    val mark: Color,
    val moving: Color,
    val warn: Color,
    val option: Color,
    val gold: Color,
    val computedSurface: Color,
)
