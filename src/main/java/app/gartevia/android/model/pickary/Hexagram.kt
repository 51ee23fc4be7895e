/*
 * Serializable value holding a hexagram's name, encodable with kotlinx.serialization.
 */
package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

@Serializable
data class Hexagram(val name: String)
