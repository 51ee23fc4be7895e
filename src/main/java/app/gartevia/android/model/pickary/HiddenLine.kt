/*
 * Serializable record of a hidden line's position, sixRelative label, and najia stem and branch.
 */
package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

@Serializable
data class HiddenLine(val position: Int, val sixRelative: String, val najiaStem: String, val najiaBranch: String)
