/*
 * Turns an optional base64 string into a circular avatar, decoding it at most once per distinct
 * string and falling back to a coloured disc when that yields no bitmap. The disc colour and the
 * default initials both come from AvatarColor. The photo branch returns early, so the two branches
 * never draw together.
 */
package app.gartevia.android.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.gartevia.android.ui.theme.AvatarColor

/**
 * A round avatar: the photo centre-cropped, else the initials (a group icon for a group chat) on
 * the colour of [userId], or of [name] when no id is given. The model holds photos only as base64
 * JPEG, so whichever of [imageBase64], [avatarBase64] and [imageURL] the caller names carries one.
 */
@Composable
fun AvatarCircle(
    userId: String? = null,
    name: String,
    size: Dp = 40.dp,
    imageBase64: String? = null,
    avatarBase64: String? = null,
    imageURL: String? = null,
    initials: String? = null,
    isGroupChat: Boolean = false,
) {
    // Only null falls through here: a non-null but undecodable imageBase64 is still the string
    // chosen, and it leads to the initials rather than to avatarBase64.
    val image = imageBase64 ?: avatarBase64 ?: imageURL
    // Keyed on the chosen string, so decoding reruns only when that string changes, not on every
    // recomposition.
    val photo = remember(image) {
        image?.let {
            // runCatching turns malformed base64, which makes Base64.decode throw
            // IllegalArgumentException, into null, so a bad string shows the fallback instead of
            // failing composition.
            runCatching {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, and the safe call
                // keeps that null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    if (photo != null) {
        Image(photo, contentDescription = name, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
        return
    }
    Box(
        Modifier.size(size).clip(CircleShape).background(AvatarColor.colorFor(userId ?: name)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 55% of the circle, for example 22.dp in a 40.dp avatar.
        if (isGroupChat) {
            Icon(Icons.Filled.Group, contentDescription = name, tint = Color.White, modifier = Modifier.size(size * 0.55f))
        } else {
            // The text falls back to "?" when neither initials nor initialsFor gives a value. Its
            // size is 40% of the circle, converted from dp, so a 40.dp avatar gets 16.dp text that
            // does not grow with the user's font scale.
            Text(
                initials ?: AvatarColor.initialsFor(name) ?: "?",
                color = Color.White,
                fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() },
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
