package app.gartevia.android.ui.cards

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.gartevia.android.ui.components.AvatarCircle

/**
 * A card tile's avatar: [AvatarCircle] coloured by [seed], in a faint ring of the palette's
 * secondary colour. [imageBase64] carries the photo as the model holds it, base64.
 */
@Composable
fun AvatarView(name: String, imageBase64: String?, seed: String, palette: UserPalette, size: Dp) {
    Box(Modifier.border(1.dp, palette.secondary.copy(alpha = 0.22f), CircleShape)) {
        AvatarCircle(seed, name, size = size, imageBase64 = imageBase64)
    }
}
