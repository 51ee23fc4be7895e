/*
 * Keeps one user's profiles, friendships, invites and locations as a single JSON file and restores
 * them only for that same user. save wraps the data with the user id in the private Snapshot and
 * overwrites the file. load returns null when the file is missing, cannot be decoded, or belongs
 * to another user. clear deletes the file.
 */
package app.gartevia.android.data.local

import android.content.Context
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Invite
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Stores the signed-in user's profiles, friendships, invites and locations
 * in a JSON file. Read and write failures are ignored.
 */
class LocalCache(context: Context) {
    private val file = File(context.applicationContext.filesDir, "social_cache.json")
    /**
     * Unknown keys are skipped, so a file with extra fields still decodes instead of being dropped
     * as null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    data class Loaded(
        val profiles: Map<String, UserProfile>,
        val friendships: List<Friendship>,
        val invites: List<Invite>,
        val locations: Map<String, LocationSnapshot>,
    )

    fun load(userId: String): Loaded? {
        if (!file.exists()) return null
        val snapshot = runCatching {
            json.decodeFromString<Snapshot>(file.readText())
        }.getOrNull() ?: return null
        /**
         * A cache saved under a different user id counts as absent, so one account never receives
         * another's data.
         */
        if (snapshot.userId != userId) return null
        return Loaded(snapshot.profiles, snapshot.friendships, snapshot.invites, snapshot.locations)
    }

    fun save(
        userId: String,
        profiles: Map<String, UserProfile>,
        friendships: List<Friendship>,
        invites: List<Invite>,
        locations: Map<String, LocationSnapshot>,
    ) {
        val snapshot = Snapshot(userId, profiles, friendships, invites, locations)
        runCatching { file.writeText(json.encodeToString(snapshot)) }
    }

    fun clear() {
        runCatching { file.delete() }
    }

    /**
     * The invites and locations defaults let a file missing those keys still decode, with empty
     * collections.
     */
    @Serializable
    private data class Snapshot(
        val userId: String,
        val profiles: Map<String, UserProfile>,
        val friendships: List<Friendship>,
        val invites: List<Invite> = emptyList(),
        val locations: Map<String, LocationSnapshot> = emptyMap(),
    )
}
