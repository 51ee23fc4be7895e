/*
 * Pairs an id with a nullable name; not marked serializable.
 */
package app.gartevia.android.model

data class BlockedUser(val id: String, val name: String?)
