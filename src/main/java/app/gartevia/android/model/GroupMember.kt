/*
 * Pairs a user id with a free-form role string.
 */
package app.gartevia.android.model

data class GroupMember(
    val userId: String,
    val role: String
) {
    /**
     * Exact, case-sensitive match: "Admin" or " admin" gives false.
     */
    val isAdmin: Boolean get() = role == "admin"
}
