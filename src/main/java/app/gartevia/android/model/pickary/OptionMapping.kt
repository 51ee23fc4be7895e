/*
 * Serializable mapping settings: only mappingMode is required, and the tie-break, bindings and
 * relatives default to empty while strengthComparable defaults to true.
 */
package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

@Serializable
data class OptionMapping(
    val mappingMode: String,
    val tieBreak: String = "",
    val bindings: List<OptionBinding> = emptyList(),
    val boundRelatives: Map<String, String> = emptyMap(),
    val strengthComparable: Boolean = true,
)
