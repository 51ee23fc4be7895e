package app.gartevia.android.ui.pickary

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import app.gartevia.android.model.pickary.ArchivedReading
import app.gartevia.android.model.pickary.Strings

@Composable
fun LazyItemScope.AskScreenRecentItem(
    i: Int,
    items: List<ArchivedReading>,
    strings: Strings,
    context: Context,
    model: ReadingViewModel,
) {
    // Index must be valid for items, or this throws.
    val reading = items[i]
    RecentEntry(
        reading = reading,
        strings = strings,
        time = relativeTime(context, reading.castAt),
        onOpen = { model.open(reading) },
        onDelete = { model.archive.remove(reading) },
    )
    // A faint divider at 15% opacity follows every entry, including the last one in the list.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.onSurfaceVariant
            .copy(alpha = 0.15f),
    )
}
