/*
 * Wraps a clickable Material 3 Surface around a centred, ink-tinted icon, giving a 44.dp white
 * circle with a 4.dp shadow.
 */
package app.gartevia.android.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.gartevia.android.ui.theme.ink

/** A round white button with one icon, lifted by a shadow (back, add). */
@Composable
fun FloatingCircleButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing onClick to Surface makes the whole circle the touch target. The click feedback is
    // clipped to CircleShape.
    Surface(onClick = onClick, modifier = modifier.size(44.dp), shape = CircleShape, color = Color.White, shadowElevation = 4.dp) {
        Box(contentAlignment = Alignment.Center) {
            // The ink tint replaces the vector's own colours.
            Icon(icon, contentDescription = contentDescription, tint = ink)
        }
    }
}
