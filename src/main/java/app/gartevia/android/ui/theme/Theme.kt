package app.gartevia.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** R.color.accent: selected tabs, unread marks, primary buttons. */
val tabBlue = Color(0xFF2563EB)

/** R.color.eggshell: the paper of a card, the same as on the shared card image. */
val cardStock = Color(0xFFF4EFE2)

/** R.color.ink: text and outlines on card stock, the same as on the shared card image. */
val ink = Color(0xFF232328)

/** Large bold title at the top of a tab; the colour comes from the surface it sits on. */
val screenTitle = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)

private val Colors = lightColorScheme(
    primary = tabBlue,
    onPrimary = Color.White,
    background = cardStock,
    onBackground = ink,
    surface = cardStock,
    onSurface = ink,
)

/** The app's Material theme (Theme.GarteVia on the window); MainActivity wraps all its content in it. */
@Composable
fun GarteViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
