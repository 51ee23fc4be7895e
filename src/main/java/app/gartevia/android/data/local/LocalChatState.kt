/*
 * Holds per-chat local state: hidden message ids, thread cutoffs and group read marks.
 */
package app.gartevia.android.data.local

data class LocalChatState(
    val hiddenMessageIds: Set<String> = emptySet(),
    val deletedThreadCutoffs: Map<String, Long> = emptyMap(),
    val groupLastRead: Map<String, Long> = emptyMap()
)
