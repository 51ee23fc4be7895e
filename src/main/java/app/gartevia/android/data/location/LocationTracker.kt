/*
 * Turns the device's own location fixes into published snapshots whose coordinates are blurred.
 * While publishing is started, live fixes arrive from the fused provider or from AMap and go
 * through handleNewLocation. That method updates lastLocation and the travel detector, then
 * publishes through the throttler. A main-thread heartbeat also republishes the latest fix on a
 * fixed period. Background fixes come through a broadcast PendingIntent or a periodic AMap worker
 * and reach handleBackgroundLocation, which publishes them unthrottled. The userId field, set by
 * startPublishing and cleared by stopPublishing, marks whether the live path is active, and both
 * paths branch on it.
 */
package app.gartevia.android.data.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build

import androidx.core.content.ContextCompat

import app.gartevia.android.data.amap.AmapSdk
import app.gartevia.android.data.social.SocialRepository
import app.gartevia.android.model.LocationSnapshot

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the fused (or AMap) location subscription and turns raw fixes into masked, throttled
 * location snapshots of the current user's own position.
 */
class LocationTracker(
    private val context: Context,
    private val socialRepository: SocialRepository,
    private val signedInUserId: () -> String?,
) {
    private val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val amapSource = AmapLocationSource(context)
    /**
     * Re-evaluated on every read rather than cached. AMap is chosen only when it is configured and
     * Play Services is absent.
     */
    private val usesAmap: Boolean get() = AmapSdk.isConfigured && !AmapSdk.hasPlayServices(context)
    /**
     * Works alongside the live request's 10 m update distance. Fixes between 10 m and 25 m from
     * the last accepted point still update lastLocation but are not published.
     */
    private val throttler = LocationThrottler(
        minTimeIntervalMillis = LIVE_INTERVAL_MILLIS,
        minDistanceMeters = 25f,
    )
    /**
     * About 8047 m. It sets both the blur distance and the cell size used to seed the masker.
     */
    private val privacyRadiusMiles = 5.0
    private val travelDetector = TravelDetector(context)

    private val _lastLocation = MutableStateFlow<Location?>(null)
    val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()

    /**
     * SupervisorJob keeps the scope alive if one child coroutine fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var heartbeatJob: Job? = null
    /**
     * Non-null only while the live subscription is wanted. handleNewLocation and publishHeartbeat
     * drop their work when it is null.
     */
    private var userId: String? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a batched result is handled.
            result.lastLocation?.let { handleNewLocation(it) }
        }
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Starts the foreground subscription that drives [lastLocation] and publishes throttled fixes,
     * then the heartbeat and the background updates. Does nothing without location permission.
     */
    fun startPublishing(userId: String) {
        this.userId = userId
        if (!hasLocationPermission()) return

        if (usesAmap) {
            // Foreground AMap updates at the live interval.
            amapSource.startLive(LIVE_INTERVAL_MILLIS) { location ->
                handleNewLocation(location)
            }
        } else {
            val request = LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                LIVE_INTERVAL_MILLIS,
            ).setMinUpdateDistanceMeters(10f).build()
            try {
                // Callbacks arrive on the main looper, the same thread the heartbeat coroutine
                // runs on.
                fusedClient.requestLocationUpdates(request, callback, context.mainLooper)
            } catch (_: SecurityException) {
                // Returning here skips the heartbeat and the background registration.
                return
            }
        }

        startHeartbeat()
        startBackgroundUpdates()
    }

    /**
     * True when [Manifest.permission.ACCESS_BACKGROUND_LOCATION] is granted (or the OS predates the
     * concept, API 28 and below).
     */
    fun hasBackgroundLocationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Registers the low-power PendingIntent subscription that keeps locations fresh while the app
     * is closed -- or schedules a periodic [AmapLocationWorker] fix on AMap devices. Does nothing
     * without a signed-in user or location permission.
     */
    fun startBackgroundUpdates() {
        if (signedInUserId() == null) return
        if (!hasLocationPermission()) return

        if (usesAmap) {
            AmapLocationWorker.schedule(context)
            return
        }

        // Asks for a fix about every 15 minutes and accepts them no more often than every 5
        // minutes.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            BACKGROUND_INTERVAL_MILLIS,
        ).setMinUpdateIntervalMillis(BACKGROUND_MIN_INTERVAL_MILLIS).build()
        try {
            // A new request on the same PendingIntent replaces the earlier one, so calling this
            // repeatedly does not stack subscriptions.
            fusedClient.requestLocationUpdates(request, backgroundPendingIntent())
        } catch (_: SecurityException) {
        }
    }

    fun stopPublishing() {
        if (usesAmap) {
            amapSource.stopLive()
            AmapLocationWorker.cancel(context)
        } else {
            fusedClient.removeLocationUpdates(callback)
            // This matches the registered subscription because backgroundPendingIntent returns an
            // equivalent PendingIntent each time.
            fusedClient.removeLocationUpdates(backgroundPendingIntent())
        }
        stopHeartbeat()
        // After reset, the first fix following a restart is published at once.
        throttler.reset()
        userId = null
    }

    /**
     * Entry point for locations delivered while the process may have been dead ([LocationUpdatesReceiver]).
     * Re-resolves the signed-in user from [signedInUserId] rather than trusting [userId], which is
     * only non-null while the foreground [startPublishing] subscription is active.
     */
    suspend fun handleBackgroundLocation(location: Location) {
        // While the live path is active, background fixes are throttled like live ones rather than
        // published immediately.
        if (userId != null) {
            // The foreground subscription is active; route the fix through its throttler.
            handleNewLocation(location)
            return
        }
        val resolvedUserId = signedInUserId() ?: return
        // Skips the throttler and uses publishLocationNow instead of upsertLocation.
        _lastLocation.value = location
        travelDetector.process(location)
        socialRepository.publishLocationNow(
            snapshot(resolvedUserId, location.latitude, location.longitude, location.accuracy, System.currentTimeMillis()),
        )
    }

    /**
     * Entry point for [AmapLocationWorker]. Mirrors [handleBackgroundLocation] but sources an AMap
     * fix itself instead of being handed a [Location].
     */
    suspend fun publishOneAmapFix() {
        if (signedInUserId() == null || !hasLocationPermission()) return
        // When AMap gives no current fix, nothing is published.
        val location = amapSource.currentLocation() ?: return
        handleBackgroundLocation(location)
    }

    private fun backgroundPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationUpdatesReceiver::class.java)
        // The same intent and request code yield the same PendingIntent. FLAG_MUTABLE lets the
        // location service attach the result extras to the delivered broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    private fun handleNewLocation(location: Location) {
        val uid = userId ?: return
        // Every fix reaches lastLocation and the travel detector; only throttled ones are
        // published.
        _lastLocation.value = location
        travelDetector.process(location)
        if (throttler.shouldAccept(location.latitude, location.longitude)) {
            publish(uid, location.latitude, location.longitude, location.accuracy, System.currentTimeMillis())
        }
    }

    private fun publish(userId: String, latitude: Double, longitude: Double, accuracyMeters: Float?, timestampMillis: Long) {
        socialRepository.upsertLocation(snapshot(userId, latitude, longitude, accuracyMeters, timestampMillis))
    }

    /**
     * Only latitude and longitude are masked. For a given user, fixes in the same cell map to one
     * blurred point within this process.
     */
    private fun snapshot(userId: String, latitude: Double, longitude: Double, accuracyMeters: Float?, timestampMillis: Long): LocationSnapshot {
        val masked = LocationPrivacyMasker.maskedCoordinate(
            coordinate = LocationPrivacyMasker.Coordinate(latitude, longitude),
            userId = userId,
            radiusMiles = privacyRadiusMiles,
        )
        return LocationSnapshot(
            userId = userId,
            latitude = masked.latitude,
            longitude = masked.longitude,
            horizontalAccuracyMeters = accuracyMeters,
            timestamp = timestampMillis,
        )
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // The first heartbeat fires one full interval after start, because the delay comes before
        // the publish.
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MILLIS)
                publishHeartbeat()
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun publishHeartbeat() {
        // Republishes the last fix with a fresh timestamp and bypasses the throttler, so a
        // stationary user stays visible.
        val uid = userId ?: return
        val location = _lastLocation.value ?: return
        publish(uid, location.latitude, location.longitude, location.accuracy, System.currentTimeMillis())
    }

    companion object {
        /**
         * 15 minutes between background fixes, and no faster than 5 minutes.
         */
        private const val BACKGROUND_INTERVAL_MILLIS = 900_000L
        private const val BACKGROUND_MIN_INTERVAL_MILLIS = 300_000L
        /**
         * 5 minutes between heartbeats and 10 seconds between live fixes.
         */
        private const val HEARTBEAT_INTERVAL_MILLIS = 300_000L
        private const val LIVE_INTERVAL_MILLIS = 10_000L
    }
}
