/*
 * Stand-in for the model types of Google's map SDK (com.google.android.gms.maps.model,
 * play-services-maps), which is not on the class path: its renderer needs the Play services map
 * library. Plain data with just the members the app calls; LatLng is the app's point type (WGS-84).
 */
package com.google.android.gms.maps.model

import java.io.Serializable

data class LatLng(val latitude: Double, val longitude: Double) : Serializable

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder internal constructor() {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float) : Serializable {
    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

/** A place on the map that a tap picked. */
class PointOfInterest(val latLng: LatLng, val name: String)

/** The marker a click listener is handed. */
class Marker internal constructor()
