package app.gartevia.android.ui.pickary

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Depth physics

/**
 * Shared depth defaults for Pickary surfaces: the resting elevation and the corner shape used by
 * [restingCard] and [recessedPanel].
 */
object Depth {
    /**
     * Elevations rise from ground to pressable: 0, 1, then 3 dp.
     */
    val ground: Dp = 0.dp
    val resting: Dp = 1.dp
    val pressable: Dp = 3.dp
    val corner = RoundedCornerShape(12.dp)
}

/** A surface that rises off the page: drop shadow below plus a thin highlight along the top edge. */
fun Modifier.restingCard(
    elevation: Dp = Depth.resting,
    shape: RoundedCornerShape = Depth.corner,
): Modifier = composed {
    // On dark the drop shadow is dropped and the highlight is softened.
    val isDark = isSystemInDarkTheme()
    val widgetBg = MaterialTheme.colorScheme.surface
    val highlight = Color.White.copy(alpha = if (isDark) 0.06f else 0.45f)
    // Passing 0dp leaves the shadow modifier in the chain but draws no shadow.
    val liftShadow = if (isDark) 0.dp else elevation
    // The shadow comes before the clip so it renders outside the clipped area.
    this
        // clip = false keeps the shadow from being cut to the shape's bounds.
        .shadow(elevation = liftShadow, shape = shape, clip = false)
        .clip(shape)
        .background(
            // The top edge starts at the highlight composited over the surface and snaps to the
            // surface color 1.2% in, giving a hard top band rather than a glow.
            //
            // Fading from an opaque composite instead of a translucent color keeps every channel
            // monotonic, so the band doesn't darken toward black before reaching the surface.
            Brush.verticalGradient(
                0f to highlight.compositeOver(widgetBg),
                0.012f to widgetBg,
                1f to widgetBg,
            ),
        )
}

/** A recessed panel: no drop shadow, an inner shadow along the top edge, and a faint light catching
 *  the bottom rim. */
fun Modifier.recessedPanel(shape: RoundedCornerShape = Depth.corner): Modifier = composed {
    val isDark = isSystemInDarkTheme()
    val innerDark = Color.Black.copy(alpha = if (isDark) 0.35f else 0.10f)
    val innerLight = Color.White.copy(alpha = if (isDark) 0.10f else 0.95f)
    // Clipping before the background and the draw step keeps the fill and both bands inside the
    // rounded shape.
    val base = this
        .clip(shape)
        .background(pickaryAccents.computedSurface)
    // The draw lambda is rebuilt only when one of the two colors changes.
    val onDraw: ContentDrawScope.() -> Unit = remember(innerDark, innerLight) {
        {
            // Content is drawn first so both bands paint over it rather than under it.
            drawContent()
            // Inner top shadow: a 5dp band fading from the dark tint to transparent.
            val pushPx = 5.dp.toPx()
            drawRect(
                brush = Brush.verticalGradient(0f to innerDark, 1f to Color.Transparent, startY = 0f, endY = pushPx),
                size = Size(size.width, pushPx),
            )
            // Inner bottom light: a slightly taller band fading from transparent to the light tint
            // at the bottom edge.
            val bottomLightBand = pushPx * 1.1f
            // The two bands overlap once the panel is shorter than about 10.5dp; at 2x density
            // pushPx is 10 and this band is 11px tall.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    1f to innerLight,
                    startY = size.height - bottomLightBand,
                    endY = size.height,
                ),
                topLeft = Offset(0f, size.height - bottomLightBand),
                size = Size(size.width, bottomLightBand),
            )
        }
    }
    base.drawWithContent(onDraw)
}

/**
 * Source-over blend with the result forced opaque; the background's own alpha is ignored. Example:
 * a red channel of 1.0 at alpha 0.45 over 0.2 gives 1.0*0.45 + 0.2*0.55 = 0.56.
 */
private fun Color.compositeOver(background: Color): Color {
    val fg = this.alpha
    return Color(
        red = red * fg + background.red * (1 - fg),
        green = green * fg + background.green * (1 - fg),
        blue = blue * fg + background.blue * (1 - fg),
        alpha = 1f,
    )
}
