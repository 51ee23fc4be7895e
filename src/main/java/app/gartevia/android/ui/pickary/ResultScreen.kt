package app.gartevia.android.ui.pickary

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.Strings

/** The cast chart and its reading as it streams in, with share, export and report actions. */
@Composable
fun ResultScreen(cast: CastResponse, model: ReadingViewModel, onDismiss: () -> Unit) {
    val strings = model.strings
    val context = LocalContext.current
    val exporting = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.readableColumn(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text(strings.newQuestion) }
            Spacer(Modifier.weight(1f))
            model.servedEntitled?.let { TierBadge(it, strings) }
        }
        Column(Modifier.readableColumn(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(model.question, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Options are shown only for an A/B question, as in the share text.
            if (model.options.size == 2) {
                Text(
                    strings.optionA + strings.labelColon + model.options[0] + "    " +
                        strings.optionB + strings.labelColon + model.options[1],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        ChartView(
            cast.chart, cast.analysis.optionMapping, cast.calendar, cast.terms, strings,
            Modifier.readableColumn().restingCard().padding(12.dp),
        )
        Column(Modifier.readableColumn().recessedPanel().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(ReadingShareText.plain(model.reading), style = MaterialTheme.typography.bodyMedium)
            if (model.isStreaming) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        model.errorMessage?.let { message ->
            Row(Modifier.readableColumn(), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::resume, enabled = !model.isStreaming) { Text(strings.retry) }
            }
        }
        if (model.reading.isNotEmpty()) {
            Row(Modifier.readableColumn(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { shareReadingText(context, cast, model, strings) }) {
                    Icon(
                        imageVector = Icons.Default.TextSnippet,
                        contentDescription = null,
                    )
                    Text(strings.shareText)
                }
                OutlinedButton(
                    onClick = {
                        exporting.value = true
                        exportReadingImage(context, cast, model, strings, exporting)
                    },
                    enabled = !exporting.value,
                ) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = null,
                    )
                    Text(strings.shareImage)
                }
            }
            TextButton(onClick = model::reportGeneratedContent, enabled = !model.isReporting) { Text(strings.reportAction) }
        }
        model.reportMessage?.let { message ->
            Row(Modifier.readableColumn(), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f))
                IconButton(onClick = clearReportMessageAction(model)) { Icon(Icons.Default.Close, contentDescription = null) }
            }
        }
    }
}

// Dismiss callback for the report message.
internal fun clearReportMessageAction(model: ReadingViewModel): () -> Unit = model::clearReportMessage

/** Shares the reading as plain text through the system share sheet. */
private fun shareReadingText(context: Context, cast: CastResponse, model: ReadingViewModel, strings: Strings) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, ReadingShareText.subject(model.question, strings))
        putExtra(Intent.EXTRA_TEXT, ReadingShareText.body(cast, model.question, model.options, model.reading, strings))
    }
    context.startActivity(Intent.createChooser(send, strings.shareAction))
}
