/*
 * Wraps the AMap location client to produce WGS84 Location values, either as a continuous stream
 * or as one fix. startLive and stopLive share the liveClient field, so at most one streaming
 * client is held at a time. currentLocation builds its own short-lived client on the main looper
 * and destroys it itself. Both paths pass each AMap result through toWgs84Location, which drops
 * error results and converts GCJ02 coordinates.
 */
package app.gartevia.android.data.location

import android.content.Context
import android.location.Location
import android.os.Looper
import app.gartevia.android.data.amap.AmapSdk
import app.gartevia.android.data.amap.ChinaCoordinates
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.google.android.gms.maps.model.LatLng
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 高德定位，返回 WGS84 [Location]。 */
class AmapLocationSource(context: Context) {

    private val context = context.applicationContext
    /**
     * Non-null only between a successful startLive and the next stopLive.
     */
    private var liveClient: AMapLocationClient? = null

    fun startLive(intervalMillis: Long, onLocation: (Location) -> Unit) {
        // Releases any previous stream first, so repeated calls never leave two clients reporting.
        stopLive()
        AmapSdk.prepare(context)
        val client = try {
            AMapLocationClient(context)
        } catch (_: Throwable) {
            // If construction fails, liveClient stays null, the callback never fires and the
            // caller gets no error.
            return
        }
        client.setLocationOption(
            AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
                interval = intervalMillis
                isNeedAddress = false
            }
        )
        // Error results map to null and are skipped, so onLocation only receives successful fixes.
        client.setLocationListener { location ->
            location.toWgs84Location()?.let(onLocation)
        }
        client.startLocation()
        liveClient = client
    }

    fun stopLive() {
        liveClient?.apply {
            stopLocation()
            onDestroy()
        }
        liveClient = null
    }

    suspend fun currentLocation(timeoutMillis: Long = 30_000L): Location? =
        withContext(Dispatchers.Main) {
            AmapSdk.prepare(context)
            val client = try {
                // Built on the main looper, so listener callbacks run on the same thread as this
                // block.
                AMapLocationClient(Looper.getMainLooper(), context)
            } catch (_: Throwable) {
                return@withContext null
            }
            try {
                // Yields null if no callback arrives in time, for example after the default 30000
                // ms.
                withTimeoutOrNull(timeoutMillis) {
                    suspendCancellableCoroutine { continuation ->
                        client.setLocationOption(
                            AMapLocationClientOption().apply {
                                locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
                                isOnceLocation = true
                                isOnceLocationLatest = true
                                isNeedAddress = false
                            }
                        )
                        client.setLocationListener { location ->
                            if (continuation.isActive) {
                                continuation.resume(location.toWgs84Location())
                            }
                        }
                        client.startLocation()
                    }
                }
            } finally {
                // Runs on success, timeout and cancellation alike, so the one-shot client is
                // always destroyed.
                client.stopLocation()
                client.onDestroy()
            }
        }
}

internal fun AMapLocation.toWgs84Location(): Location? {
    if (errorCode != 0) return null
    var latLng = LatLng(latitude, longitude)
    // Only GCJ02 results are shifted; any other coordType passes through unchanged.
    if (coordType == "GCJ02") {
        latLng = ChinaCoordinates.toWgs84(latLng)
    }
    return Location("amap").apply {
        latitude = latLng.latitude
        longitude = latLng.longitude
        accuracy = this@toWgs84Location.accuracy
        time = this@toWgs84Location.time
    }
}
