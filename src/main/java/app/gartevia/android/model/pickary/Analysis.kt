package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/** The server's analysis of a cast; for an A/B question it maps each option to a line. */
@Serializable
data class Analysis(
    val optionMapping: OptionMapping? = null,
)
