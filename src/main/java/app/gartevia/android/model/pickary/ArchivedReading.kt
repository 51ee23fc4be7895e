package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/**
 * One finished (or partly streamed) reading in the [ReadingArchive]. [id] is the server's session
 * id, so archiving the same reading again replaces its entry.
 */
@Serializable
data class ArchivedReading(
    val id: String,
    val castAt: Long,
    val question: String,
    val options: List<String>,
    val readingLanguage: ReadingLanguage,
    val cast: CastResponse,
    val reading: String,
    val entitled: Boolean,
)
