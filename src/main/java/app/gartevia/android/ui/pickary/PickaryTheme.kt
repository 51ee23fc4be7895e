/*
 * Supplies the app's Material color scheme and a parallel set of accent colors, both chosen from
 * one dark-theme flag. PickaryTheme provides the accents through a composition local and wraps
 * content in MaterialTheme, and composables inside it read them via pickaryAccents.
 */
package app.gartevia.android.ui.pickary

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightAccents = Accents(
    Color(0xFF1B5FA8), Color(0xFFB3261E), Color(0xFF8A5300),
    Color(0xFF4B3FA8), Color(0xFF7A5C12),
    Color(0x0A000000),
)
/**
 * The last color in each set is translucent: black at low alpha in light mode, white at a slightly
 * higher alpha in dark mode.
 */
private val DarkAccents = Accents(
    Color(0xFF8AB8F0), Color(0xFFF2857C), Color(0xFFE0A852),
    Color(0xFFA9A0F0), Color(0xFFD9B861),
    Color(0x14FFFFFF),
)

/**
 * The default is LightAccents, so pickaryAccents read outside PickaryTheme gives light accents
 * even in dark mode.
 */
private val LocalAccents = staticCompositionLocalOf { LightAccents }

private val LightColors = lightColorScheme(
    primary = Color(0xFF12556E),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFDCE8EE),
    onSecondaryContainer = Color(0xFF0E3F52),
    background = Color(0xFFF7F5F0),
    surface = Color.White,
    onSurface = Color(0xFF16242D),
    surfaceVariant = Color(0xFFF1EFE9),
    onSurfaceVariant = Color(0xFF5A6B75),
    outline = Color(0xFFC9C4B8),
    outlineVariant = Color(0xFFE3DFD5),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FC3DE),
    onPrimary = Color(0xFF00323F),
    secondaryContainer = Color(0xFF1E3D4B),
    onSecondaryContainer = Color(0xFFC6E4F0),
    background = Color(0xFF0C1820),
    surface = Color(0xFF16232B),
    onSurface = Color(0xFFE8E3D5),
    surfaceVariant = Color(0xFF1C2B34),
    onSurfaceVariant = Color(0xFF9FB0BA),
    outline = Color(0xFF3A4952),
    outlineVariant = Color(0xFF26343D),
)

val pickaryAccents: Accents
    @Composable get() = LocalAccents.current

@Composable
fun PickaryTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Accents and color scheme come from the same flag, so they never mix light and dark; with a
    // static local, a change recomposes the whole content.
    val accents = if (darkTheme) DarkAccents else LightAccents
    CompositionLocalProvider(LocalAccents provides accents) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content,
        )
    }
}
