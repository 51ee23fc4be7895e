package app.gartevia.android.ui.pickary

import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.Lexicon
import app.gartevia.android.model.pickary.Strings

/**
 * Plaintext of a reading for sharing.
 *
 * Line-by-line transform of the reading's own markdown: `#`/`##` headings become 【heading】,
 * `-`/`*` bullets become •, `> ` quote markers are dropped, `<url>` collapses to the bare URL,
 * and `**` markers are stripped.
 */
object ReadingShareText {

    /** Share subject: app title, label colon, then the question. */
    fun subject(question: String, strings: Strings): String =
        strings.appTitle + strings.labelColon + question

    /** The plaintext reading, with the disclaimer appended when the reading doesn't contain it. */
    fun body(
        cast: CastResponse,
        question: String,
        options: List<String>,
        reading: String,
        strings: Strings,
    ): String = buildString {
        appendLine("【" + strings.appTitle + "】")
        appendLine()
        val colon = strings.labelColon
        appendLine(strings.questionSection + colon + question)
        // The option line is written only for exactly two options, so both indexes exist.
        if (options.size == 2)
            appendLine(strings.optionA + colon + options[0] + "    " + strings.optionB + colon + options[1])
        appendLine(
            strings.primaryHexagram + " " + cast.terms.get(cast.chart.originalHexagram.name) +
                " → " +
                strings.changedHexagram + " " + cast.terms.get(cast.chart.changedHexagram.name),
        )
        // Omitted entirely when castMomentLine returns null.
        castMomentLine(cast.chart, cast.calendar, cast.terms, strings)?.let { appendLine(it) }
        appendLine()
        appendLine(plain(reading))
        if (!reading.contains(strings.disclaimer)) {
            appendLine()
            appendLine(strings.disclaimer)
        }
    }.trimEnd() + "\n"

    /** Markdown → plain text, line by line. */
    fun plain(markdown: String): String =
        markdown.lines().joinToString("\n") { raw ->
            val line = raw.trimEnd()
            val trimmedStart = line.trimStart()
            when {
                // Matched after leading whitespace. "### " headings match neither case and keep
                // their hashes.
                trimmedStart.startsWith("## ") -> "【${clean(trimmedStart.removePrefix("## "))}】"
                trimmedStart.startsWith("# ") -> "【${clean(trimmedStart.removePrefix("# "))}】"
                // drop(2) removes the marker and its space. Indentation of nested bullets is lost.
                trimmedStart.startsWith("- ") || trimmedStart.startsWith("* ") ->
                    "• ${clean(trimmedStart.drop(2))}"
                trimmedStart.startsWith("> ") ->
                    clean(trimmedStart.removePrefix("> "))
                else -> clean(line)
            }
        }.replace(Regex("\n{3,}"), "\n\n").trim()

    private fun clean(text: String): String = text
        .replace("**", "")
        .replace(Regex("""<(https?://[^>\s]+)>"""), "$1")
}
