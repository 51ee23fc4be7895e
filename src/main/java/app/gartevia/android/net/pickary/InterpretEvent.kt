package app.gartevia.android.net.pickary

/**
 * Decoded event from `/v1/interpret`.
 */
sealed interface InterpretEvent {
    /** Opening control frame. */
    data class Opening(
        val kind: String,
        val entitled: Boolean,
        val reset: Boolean,
    ) : InterpretEvent

    /** Section header boundary. */
    data class Section(val name: String) : InterpretEvent

    /** Streaming text delta. */
    data class Delta(val index: Int, val text: String) : InterpretEvent

    /** End-of-stream marker. */
    data object Done : InterpretEvent
}
