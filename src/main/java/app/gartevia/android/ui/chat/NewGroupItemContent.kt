/*
 * Draws one selectable row per CardEntry for choosing group members, with the row tap and the
 * checkbox both writing to one shared MutableState set of user ids. A row tap flips membership,
 * while the checkbox adds or removes according to its new checked value. Each write assigns a new
 * set rather than changing the old one, so Compose sees the change.
 */
package app.gartevia.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.gartevia.android.ui.components.AvatarCircle
import app.gartevia.android.ui.root.CardEntry

internal class NewGroupItemContent(
    private val items: List<*>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item reached here must be a CardEntry, or this cast throws ClassCastException.
        val entry = items[index] as CardEntry

        val userId = entry.profile.user.id
        // Reading selected.value during composition makes this row recompose whenever the
        // selection changes.
        val on = selected.value.contains(userId)
        // Row click handler is remembered per user id.
        val rowClick = remember(userId) { NewGroupDialogRowClick(userId, selected) }
        ListItem(
            headlineContent = NewGroupDialogHeadline(entry),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = rowClick),
            leadingContent = {
                AvatarCircle(
                    userId,
                    entry.profile.user.displayName,
                    avatarBase64 = entry.profile.avatarBase64,
                )
            },
            trailingContent = {
                Checkbox(
                    checked = on,
                    onCheckedChange = { checked ->
                        selected.value = if (checked) selected.value + userId else selected.value - userId
                    },
                )
            },
        )
    }
}

/** A row tap toggles the user in the shared selection. */
internal class NewGroupDialogRowClick(
    private val userId: String,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // With the selection {"a"}, tapping row "a" gives {} and tapping row "b" gives {"a", "b"}.
        selected.value = if (userId in selected.value) selected.value - userId else selected.value + userId
    }
}

/** The row's headline: the user's display name. */
internal fun NewGroupDialogHeadline(entry: CardEntry): @Composable () -> Unit = {
    Text(entry.profile.user.displayName)
}
