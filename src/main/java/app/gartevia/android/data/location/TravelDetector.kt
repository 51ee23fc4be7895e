package app.gartevia.android.data.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.gartevia.android.MainActivity
import app.gartevia.android.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Notices when the user has arrived somewhere they have not been before and
 * posts a travel notification. A new place is only proposed if the spot
 * has settled for a while, so driving or flying through does not trigger an offer
 * every few kilometres.
 *
 * The familiar places are kept locally in shared preferences (at most the last
 * eight), so "new" is decided entirely on-device.
 */
class TravelDetector(private val context: Context) {

    private val prefs = context.getSharedPreferences("travel_detector", Context.MODE_PRIVATE)
    /**
     * With SupervisorJob, one failed offer job does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pending: Job? = null
    private var pendingPoint: Pair<Double, Double>? = null

    /** Feed every new fix; decides whether it is somewhere worth offering. */
    fun process(location: Location) {
        // Stored entries that fail to decode are skipped.
        val familiar = prefs.getStringSet("familiar", emptySet())
            ?.mapNotNull { decode(it) }.orEmpty()
        if (familiar.isEmpty()) {
            // First ever fix: this is home. Remember it, never offer for home.
            save(listOf(location.latitude to location.longitude))
            return
        }
        // Being within 100 km of any familiar point cancels a pending offer, so returning before
        // the wait ends produces none.
        if (familiar.any { distance(it, location) < REGION_METERS }) {
            pending?.cancel()
            pending = null
            pendingPoint = null
            return
        }
        // Somewhere new. Already waiting for this exact spot? Leave it be.
        val pendingNow = pending
        // A fix within REGION_METERS of the spot already waited on keeps the running timer, so
        // repeated fixes there do not restart the 30 minutes.
        if (pendingNow != null && pendingNow.isActive &&
            pendingPoint != null && distance(pendingPoint!!, location) < REGION_METERS
        ) return

        pending?.cancel()
        pendingPoint = location.latitude to location.longitude
        // Nothing re-reads the position after the delay. A later fix that cancels this job, by
        // being familiar or by being a different new spot, is what rules out a pass-through.
        pending = scope.launch {
            delay(SETTLE_MILLIS)
            // Still here? Good enough odds it is a stop, not a pass-through.
            val city = withContext(Dispatchers.IO) {
                // A geocoder failure or an empty result gives a null city, which falls back to the
                // generic title.
                runCatching {
                    Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                }.getOrNull()?.let { it.locality ?: it.adminArea }
            }
            notify(city)
            // This uses the list read when the job was launched. The set storage merges identical
            // points.
            save((familiar + (location.latitude to location.longitude)).takeLast(8))
            pendingPoint = null
        }
    }

    private fun distance(a: Pair<Double, Double>, loc: Location): Float {
        val out = FloatArray(1)
        Location.distanceBetween(a.first, a.second, loc.latitude, loc.longitude, out)
        return out[0]
    }

    private fun save(points: List<Pair<Double, Double>>) {
        prefs.edit()
            .putStringSet("familiar", points.map { "${it.first},${it.second}" }.toSet())
            .apply()
    }

    private fun decode(s: String): Pair<Double, Double>? {
        val p = s.split(',')
        if (p.size != 2) return null
        val a = p[0].toDoubleOrNull() ?: return null
        val b = p[1].toDoubleOrNull() ?: return null
        return a to b
    }

    private fun notify(city: String?) {
        // Without notification permission on API 33+ no offer is shown, but the spot is still
        // saved as familiar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            context, 4103, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val title = city?.let { context.getString(R.string.settings_travel_title_city, it) }
            ?: context.getString(R.string.settings_travel_title_new_city)
        val notification = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.settings_travel_text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // A fixed id: one travel offer at a time, the newest replaces the old one.
        NotificationManagerCompat.from(context).notify(4103, notification)
    }

    /**
     * SETTLE_MILLIS is 30 × 60,000 = 1,800,000 ms, which is 30 minutes.
     */
    private companion object {
        // Radius around a familiar point that still counts as the same place.
        const val REGION_METERS = 100_000f
        // Settled this long before it counts as somewhere, not somewhere passed through.
        const val SETTLE_MILLIS = 30L * 60_000L
    }
}
