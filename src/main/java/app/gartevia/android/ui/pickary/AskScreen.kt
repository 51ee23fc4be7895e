package app.gartevia.android.ui.pickary

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.gartevia.android.model.pickary.ArchivedReading
import app.gartevia.android.model.pickary.LanguageStore
import app.gartevia.android.model.pickary.Strings

/** The question form (a plain question, or a choice between options A and B) above the archive. */
@Composable
fun AskScreen(model: ReadingViewModel, languages: LanguageStore) {
    val strings = languages.strings
    val context = LocalContext.current
    val question = remember { mutableStateOf("") }
    val mode = remember { mutableIntStateOf(0) }
    val optionA = remember { mutableStateOf("") }
    val optionB = remember { mutableStateOf("") }
    val items = model.archive.readings
    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                Modifier.readableColumn().restingCard().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(strings.appTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = question.value,
                    onValueChange = { question.value = it },
                    label = { Text(strings.questionHint) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = mode.intValue == 0, onClick = { mode.intValue = 0 }, label = { Text(strings.modeQuestion) })
                    FilterChip(selected = mode.intValue == 1, onClick = { mode.intValue = 1 }, label = { Text(strings.modeChoice) })
                }
                if (mode.intValue == 1) {
                    OutlinedTextField(optionA.value, { optionA.value = it }, Modifier.fillMaxWidth(), label = { Text(strings.optionA) }, singleLine = true)
                    OutlinedTextField(optionB.value, { optionB.value = it }, Modifier.fillMaxWidth(), label = { Text(strings.optionB) }, singleLine = true)
                }
                Button(
                    onClick = AskScreenCast(model, languages, question, mode, optionA, optionB),
                    enabled = !model.isBusy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (model.isBusy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text(strings.castAction)
                }
                model.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        if (items.isNotEmpty()) item { SeamLabel(strings.recentTitle, Modifier.readableColumn().padding(top = 20.dp)) }
        items(
            count = items.size,
            key = AskScreenItemKey({ it.id }, items),
            contentType = AskScreenItemContentType(AskScreenNullContentType, items),
        ) { i -> AskScreenRecentItem(i, items, strings, context, model) }
    }
}

/**
 * Trims the fields and casts; a blank question, or a blank option in A/B mode (mode 1), casts
 * nothing.
 */
private fun cast(
    model: ReadingViewModel,
    languages: LanguageStore,
    question: MutableState<String>,
    mode: MutableIntState,
    optionA: MutableState<String>,
    optionB: MutableState<String>,
) {
    val text = question.value.trim()
    val options = if (mode.intValue == 1) listOf(optionA.value.trim(), optionB.value.trim()) else emptyList()
    if (text.isEmpty() || options.any { it.isEmpty() }) return
    model.start(text, options, languages.language)
}

/**
 * Holds the state holders rather than their values, so each invocation passes cast whatever the
 * fields contain at that moment.
 */
private class AskScreenCast(
    private val model: ReadingViewModel,
    private val languages: LanguageStore,
    private val question: MutableState<String>,
    private val mode: MutableIntState,
    private val optionA: MutableState<String>,
    private val optionB: MutableState<String>,
) : () -> Unit {
    override fun invoke() = cast(
        model = model,
        languages = languages,
        question = question,
        mode = mode,
        optionA = optionA,
        optionB = optionB,
    )
}

class AskScreenItemKey(
    private val key: (ArchivedReading) -> Any,
    private val items: List<ArchivedReading>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

class AskScreenItemContentType(
    private val contentType: (ArchivedReading) -> Any?,
    private val items: List<ArchivedReading>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its reading's content type; bad indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

object AskScreenNullContentType : (ArchivedReading) -> Nothing? {
    /**
     * Always returns null; the Nothing? return type allows no other value.
     */
    override fun invoke(reading: ArchivedReading): Nothing? = null
}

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

/** An archived reading: tapping the row opens it, the button deletes it. */
@Composable
private fun RecentEntry(
    reading: ArchivedReading,
    strings: Strings,
    time: String,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(Modifier.readableColumn(), verticalAlignment = Alignment.CenterVertically) {
        RecentRow(reading, time, Modifier.weight(1f).clickable(onClick = onOpen))
        TextButton(onClick = onDelete) { Text(strings.delete) }
    }
}

/** How long ago [castAt] was, e.g. "5 minutes ago, 10:15", in the device's locale. */
private fun relativeTime(context: Context, castAt: Long): String =
    DateUtils.getRelativeDateTimeString(context, castAt, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        .toString()
