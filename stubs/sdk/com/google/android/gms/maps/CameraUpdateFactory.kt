/*
 * Stand-in for the camera updates of Google's map SDK (com.google.android.gms.maps,
 * play-services-maps), whose factory throws until the map library is loaded. An update is the
 * camera position it leads to on a map of a given size in pixels; the maps-compose stand-in applies it.
 */
package com.google.android.gms.maps

import com.amap.api.maps.WebMercator
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class CameraUpdate internal constructor(internal val positionIn: (width: Int, height: Int, density: Float) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { _, _, _ -> CameraPosition(target, zoom) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { width, height, density ->
        val (sw, ne) = bounds
        val (lat, lng, zoom) = WebMercator.fit(sw.latitude, sw.longitude, ne.latitude, ne.longitude, width, height, padding, density)
        CameraPosition(LatLng(lat, lng), zoom)
    }
}
