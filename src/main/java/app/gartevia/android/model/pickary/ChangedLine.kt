/*
 * Serializable value holding a changed line's sixRelative, najiaStem and najiaBranch strings.
 */
package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

@Serializable
data class ChangedLine(
    val sixRelative: String,
    val najiaStem: String,
    val najiaBranch: String,
)
