package app.gartevia.android.ui.pickary

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.gartevia.android.model.pickary.LanguageStore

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
