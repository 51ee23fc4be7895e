package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/** The full cast result. */
@Serializable
data class CastResponse(
    val sessionId: String,
    val chart: Chart,
    val analysis: Analysis,
    /** Calendar data, if supplied. */
    val calendar: CalendarInfo? = null,
    /** Language the analysis was rendered in. */
    val language: String? = null,
    /** Display lexicon of term translations, if supplied. */
    val lexicon: Map<String, String>? = null,
) {
    /** Translation lexicon for this reading (empty when the server supplied none). */
    val terms: Lexicon get() = Lexicon(lexicon ?: emptyMap())

    /** Instant derived from the chart's cast time, if it can be resolved. */
    val castInstant: Long?
        get() = CastMoment.instant(chart.castAt)
}
