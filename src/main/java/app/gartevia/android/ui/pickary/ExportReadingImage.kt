package app.gartevia.android.ui.pickary

import android.content.Context
import androidx.compose.runtime.MutableState
import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.Strings

internal fun exportReadingImage(
    context: Context,
    cast: CastResponse,
    model: ReadingViewModel,
    strings: Strings,
    exporting: MutableState<Boolean>,
) {
    // Failures are swallowed; the exporting flag is reset either way.
    runCatching {
        // The question, options and reading are taken from the model when this runs.
        val image = createReadingImage(cast, model.question, model.options, model.reading, strings)
        // Skipped if image creation throws.
        shareReadingImage(context, image, strings.shareAction)
    }
    exporting.value = false
}
