/*
 * Decides whether a location update may be published: it passes only when enough time has elapsed
 * since the last accepted update and it lies far enough from that update's position. The first
 * call after construction or reset always passes. Rejected calls change no state, so distance is
 * measured from the last accepted point, not the last one offered.
 */
package app.gartevia.android.data.location

import android.location.Location
import kotlin.math.abs

/**
 * Drops an update if it is too soon after the last accepted one OR too close in distance.
 */
class LocationThrottler(
    private val minTimeIntervalMillis: Long,
    private val minDistanceMeters: Float,
) {
    private var lastAcceptedLat: Double? = null
    private var lastAcceptedLon: Double? = null
    private var lastAcceptedTimeMillis: Long? = null

    fun shouldAccept(latitude: Double, longitude: Double, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastTime = lastAcceptedTimeMillis
        // Time is checked before distance. For example, with a 10000 ms minimum, a call at 5000
        // after an acceptance at 1000 gives 4000 < 10000 and is rejected.
        if (lastTime != null && nowMillis - lastTime < minTimeIntervalMillis) return false

        val lastLat = lastAcceptedLat
        val lastLon = lastAcceptedLon
        if (lastLat != null && lastLon != null &&
            distanceMeters(lastLat, lastLon, latitude, longitude) < minDistanceMeters
        ) {
            return false
        }

        // State moves only on acceptance, so slow drift adds up until it crosses the distance
        // minimum.
        lastAcceptedTimeMillis = nowMillis
        lastAcceptedLat = latitude
        lastAcceptedLon = longitude
        return true
    }

    fun reset() {
        lastAcceptedTimeMillis = null
        lastAcceptedLat = null
        lastAcceptedLon = null
    }

    fun millisSinceLastAccept(nowMillis: Long = System.currentTimeMillis()): Long? =
        lastAcceptedTimeMillis?.let { nowMillis - it }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val results = FloatArray(1)
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return abs(results[0])
    }
}
