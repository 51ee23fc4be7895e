/*
 * Stand-in for the fused location provider of play-services-location
 * (com.google.android.gms.location), which needs a device and the Play services process. The
 * device here is the run: FusedLocationProviderClient.deliver(context, fix) hands the fix (a
 * WGS-84 android.location.Location) at once to every callback that the app of that context has
 * registered, and sends it to every registered PendingIntent, where LocationResult.extractResult
 * finds it. The request's settings are taken and not needed, as the run decides when fixes come.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor() {
    class Builder(priority: Int, intervalMillis: Long) {
        fun setMinUpdateDistanceMeters(meters: Float) = this
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun build() = LocationRequest()
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

class LocationResult private constructor(private val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        private const val EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

        @JvmStatic
        fun create(locations: List<Location>) = LocationResult(locations)

        @JvmStatic
        @Suppress("DEPRECATION")
        fun extractResult(intent: Intent): LocationResult? =
            intent.getParcelableArrayListExtra<Location>(EXTRA)?.let(::LocationResult)

        internal fun intentFor(fix: Location) = Intent().putParcelableArrayListExtra(EXTRA, arrayListOf(fix))
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

class FusedLocationProviderClient internal constructor(private val app: Context) {
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        callbacks += app to callback
        return Tasks.forResult(null)
    }

    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void> {
        pendingIntents += app to pendingIntent
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        callbacks.removeAll { it.second === callback }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> {
        pendingIntents.removeAll { it.second == pendingIntent }
        return Tasks.forResult(null)
    }

    companion object {
        private val callbacks = CopyOnWriteArrayList<Pair<Context, LocationCallback>>()
        private val pendingIntents = CopyOnWriteArrayList<Pair<Context, PendingIntent>>()

        /** Hands [fix] to the location subscriptions of the app that [context] belongs to. */
        @JvmStatic
        fun deliver(context: Context, fix: Location) {
            val app = context.applicationContext
            callbacks.filter { it.first === app }.forEach { it.second.onLocationResult(LocationResult.create(listOf(fix))) }
            pendingIntents.filter { it.first === app }.forEach { it.second.send(app, 0, LocationResult.intentFor(fix)) }
        }
    }
}
