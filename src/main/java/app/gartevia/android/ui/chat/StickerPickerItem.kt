package app.gartevia.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid cells of the sticker picker: one tappable sticker per entry, handed to onPick when tapped.
internal fun LazyGridScope.stickerPickerItems(
    items: List<String>,
    onPick: (String) -> Unit,
) {
    // No key is given, so cells are keyed by position and duplicate stickers are allowed; padding
    // precedes clickable, so the 6dp margin isn't tappable.
    items(items) { sticker ->
        Text(
            sticker,
            modifier = Modifier.padding(6.dp).clickable { onPick(sticker) },
            fontSize = 28.sp,
        )
    }
}
