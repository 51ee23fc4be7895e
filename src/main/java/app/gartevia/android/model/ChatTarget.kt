/*
 * Names the other side of a chat as one user or one group, in a closed serializable hierarchy.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
sealed class ChatTarget {
    /**
     * Key carries a type prefix, so user 7 and group 7 yield distinct ids "direct:7" and
     * "group:7".
     */
    abstract val id: String

    @Serializable
    data class Direct(val userId: String) : ChatTarget() {
        override val id: String get() = "direct:$userId"
    }

    @Serializable
    data class Group(val groupId: String) : ChatTarget() {
        override val id: String get() = "group:$groupId"
    }
}
