/*
 * Stand-in for the AMap 3D map SDK's model types (com.amap.api.maps.model), which ship only with
 * the SDK's native renderer. Plain data and overlay handles with just the members the app calls;
 * the overlays are drawn by the stand-in MapView, which redraws on every change.
 */
package com.amap.api.maps.model

import android.graphics.Bitmap
import com.amap.api.maps.AMap

/** A point on the map, in GCJ-02 as the map draws it. */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
        )
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float)

/** A place on the map that a tap picked. */
class Poi(val name: String, val coordinate: LatLng)

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

/** A marker: its icon is drawn with its anchor on [position]; a tap picks it. */
class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    var position: LatLng = options.position
        set(value) { field = value; map.redraw() }
    var title: String? = options.title
        set(value) { field = value; map.redraw() }
    var `object`: Any? = null
    internal var iconBitmap: Bitmap? = options.icon?.bitmap
    internal var anchorU = options.anchorU
    internal var anchorV = options.anchorV

    fun setIcon(icon: BitmapDescriptor) { iconBitmap = icon.bitmap; map.redraw() }

    fun setAnchor(u: Float, v: Float) { anchorU = u; anchorV = v; map.redraw() }

    /** Shows the title above the marker, in place of any other marker's. */
    fun showInfoWindow() { map.infoWindowMarker = this; map.redraw() }

    fun remove() = map.removeOverlay(this)
}

class CircleOptions {
    internal var center = LatLng(0.0, 0.0)
    internal var radius = 0.0
    internal var fillColor = 0

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun fillColor(color: Int) = apply { fillColor = color }
    /** Circles are drawn without an outline. */
    fun strokeWidth(@Suppress("UNUSED_PARAMETER") width: Float) = this
}

/** A filled circle of [radius] metres around [center]. */
class Circle internal constructor(private val map: AMap, options: CircleOptions) {
    var center: LatLng = options.center
        set(value) { field = value; map.redraw() }
    var fillColor: Int = options.fillColor
        set(value) { field = value; map.redraw() }
    internal val radius = options.radius

    fun remove() = map.removeOverlay(this)
}
