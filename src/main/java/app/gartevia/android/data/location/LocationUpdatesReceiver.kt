package app.gartevia.android.data.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.gartevia.android.GarteViaApp
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * PendingIntent target for fused-location updates. Hands each fix to the shared
 * [LocationTracker], and restarts background updates after a reboot or an app update.
 */
class LocationUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val tracker = (context.applicationContext as GarteViaApp).container.locationTracker

        // Re-arm background tracking after a reboot or an app update.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                tracker.startBackgroundUpdates()
                return
            }
        }

        // Broadcasts that carry no location result, or a result with no last fix, are ignored.
        val result = LocationResult.extractResult(intent) ?: return
        val loc = result.lastLocation ?: return
        // goAsync keeps the broadcast open after onReceive returns, so the coroutine can finish
        // its work; every path must end in pending.finish().
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Bound the background handling so the pending broadcast is always finished.
                withTimeoutOrNull(UPLOAD_TIMEOUT_MILLIS) { tracker.handleBackgroundLocation(loc) }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        /**
         * 25_000 ms is 25 seconds. Handling still running then is cancelled and its result
         * dropped.
         */
        const val UPLOAD_TIMEOUT_MILLIS = 25_000L
    }
}
