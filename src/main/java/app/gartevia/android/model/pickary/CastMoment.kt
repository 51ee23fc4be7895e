package app.gartevia.android.model.pickary

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Reads the cast moment the server sends: the ISO-8601 instant and the hour pillar. */
object CastMoment {
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Epoch milliseconds of [castAt], or null when it is absent or not an ISO-8601 instant. */
    fun instant(castAt: String?): Long? =
        castAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** The server's own wall clock when it sent one, else [castAt] in this device's zone. */
    fun wallClock(localWallClock: String?, castAt: String?): String? =
        localWallClock?.takeIf { it.isNotBlank() }
            ?: instant(castAt)?.let { clock.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) }

    /** Splits an hour pillar such as "甲子" into its stem and branch. */
    fun hourPillarParts(timeGanzhi: String?): Pair<String, String>? =
        timeGanzhi?.trim()?.takeIf { it.length == 2 }?.let { it.substring(0, 1) to it.substring(1) }
}
