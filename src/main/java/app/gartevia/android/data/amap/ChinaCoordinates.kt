package app.gartevia.android.data.amap

import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS84 ↔ GCJ-02 ("Mars") conversion. The rest of the app works in WGS84, while
 * the Amap SDKs draw on the GCJ-02 grid, so points shown on a 高德 map are
 * converted with [toGcj02]. Outside mainland China the two datums coincide.
 */
object ChinaCoordinates {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun toGcj02(point: LatLng): LatLng {
        // Points outside the box come back as the same instance, unshifted.
        if (outOfChina(point.latitude, point.longitude)) return point
        val (dLat, dLon) = delta(point.latitude, point.longitude)
        return LatLng(point.latitude + dLat, point.longitude + dLon)
    }

    /** Inverse via fixed-point iteration — for reading Amap-picked points back
     * into app (WGS84) coordinates. */
    fun toWgs84(point: LatLng): LatLng {
        if (outOfChina(point.latitude, point.longitude)) return point
        var estimate = point
        // Each pass moves the estimate by the remaining GCJ-02 error of its forward image. Four
        // passes are fixed, with no convergence test, so the result is approximate.
        repeat(4) {
            val forward = toGcj02(estimate)
            estimate = LatLng(
                estimate.latitude + (point.latitude - forward.latitude),
                estimate.longitude + (point.longitude - forward.longitude),
            )
        }
        return estimate
    }

    private fun delta(lat: Double, lon: Double): Pair<Double, Double> {
        // The polynomials are evaluated relative to lon 105, lat 35.
        val x = lon - 105.0
        val y = lat - 35.0
        var dLat = transformLat(x, y)
        var dLon = transformLon(x, y)
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Converts the raw latitude offset into degrees using the ellipsoid's meridian radius at
        // radLat.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        // The longitude offset shrinks with cos(radLat), because parallels get shorter towards the
        // poles.
        dLon = (dLon * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLon
    }

    private fun transformLat(x: Double, y: Double): Double {
        // abs keeps sqrt from returning NaN west of lon 105, where x is negative.
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /** Rough bounding box of China; outside it GCJ-02 is the identity map. */
    private fun outOfChina(lat: Double, lon: Double): Boolean =
        lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271
}
