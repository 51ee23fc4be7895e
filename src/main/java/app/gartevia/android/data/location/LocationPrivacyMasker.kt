package app.gartevia.android.data.location

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Blurs a coordinate to a random point within a radius so other users never see an exact
 * position. The offset is seeded from a keyed hash of the user id and the radius-sized cell the
 * point falls in, using a random key held only in this process, so one place always gives the same
 * masked point: fixes published from it over hours cannot be averaged back to the true position,
 * and the offset cannot be recomputed from public values.
 */
object LocationPrivacyMasker {
    private const val METERS_PER_MILE = 1609.344
    private const val SEED_MAC_ALGORITHM = "HmacSHA256"

    private val seedKey: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    data class Coordinate(val latitude: Double, val longitude: Double)

    fun maskedCoordinate(
        coordinate: Coordinate,
        userId: String,
        radiusMiles: Double = 5.0,
    ): Coordinate {
        val radiusMeters = max(0.0, radiusMiles) * METERS_PER_MILE
        if (radiusMeters == 0.0) return coordinate

        val cellLatitude = floor(coordinate.latitude * 111_320.0 / radiusMeters).toLong()
        val cellLongitude = floor(coordinate.longitude * 111_320.0 / radiusMeters).toLong()
        var state = keyedSeed("$userId-$cellLatitude-$cellLongitude")
        if (state == 0L) state = 0x9E3779B97F4A7C15UL.toLong()

        val generator = SeededGenerator(state.toULong())
        val angle = generator.nextUnitDouble() * 2.0 * PI
        // Square root keeps points uniformly distributed by area, not bunched toward the centre.
        val distanceMeters = radiusMeters * sqrt(generator.nextUnitDouble())

        val latitudeRadians = coordinate.latitude * PI / 180.0
        val latitudeOffsetMeters = cos(angle) * distanceMeters
        val longitudeOffsetMeters = sin(angle) * distanceMeters
        val metersPerDegreeLongitude = max(1.0, 111_320.0 * cos(latitudeRadians))

        val latitude = (coordinate.latitude + latitudeOffsetMeters / 111_320.0).coerceIn(-90.0, 90.0)
        val longitudeRaw = coordinate.longitude + (longitudeOffsetMeters / metersPerDegreeLongitude)
        val longitude = when {
            longitudeRaw > 180.0 -> longitudeRaw - 360.0
            longitudeRaw < -180.0 -> longitudeRaw + 360.0
            else -> longitudeRaw
        }
        return Coordinate(latitude, longitude)
    }

    /** First 64 bits of the HMAC-SHA256 of the UTF-8 bytes of [value] under [seedKey]. */
    private fun keyedSeed(value: String): Long {
        val mac = Mac.getInstance(SEED_MAC_ALGORITHM)
        mac.init(SecretKeySpec(seedKey, SEED_MAC_ALGORITHM))
        return ByteBuffer.wrap(mac.doFinal(value.toByteArray(Charsets.UTF_8))).long
    }

    /**
     * 64-bit linear congruential generator, written out so the blur is reproducible from its seed.
     */
    private class SeededGenerator(var state: ULong) {
        fun nextUInt64(): ULong {
            state = state * 6364136223846793005UL + 1442695040888963407UL
            return state
        }

        fun nextUnitDouble(): Double {
            val value = nextUInt64()
            return (value shr 11).toDouble() / (1UL shl 53).toDouble()
        }
    }
}
