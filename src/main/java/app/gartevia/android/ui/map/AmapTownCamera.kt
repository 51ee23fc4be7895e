/*
 * Adapts an AMap to TownMapCamera, converting LatLng between callers and AMap coordinates with
 * toAmap and toWgs. The move methods suspend, and animated updates wait until the animation ends.
 */
package app.gartevia.android.ui.map

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLngBounds
import com.google.android.gms.maps.model.LatLng

internal class AmapTownCamera(private val map: AMap) : TownMapCamera {

    override val center: LatLng
        // 高德坐标转回 WGS
        get() = map.cameraPosition.target.toWgs()

    override suspend fun moveTo(point: LatLng, zoom: Float, animate: Boolean) {
        val update = CameraUpdateFactory.newLatLngZoom(point.toAmap(), zoom)
        if (animate) map.animateAndAwait(update) else map.moveCamera(update)
    }

    override suspend fun fit(points: List<LatLng>, paddingPx: Int) {
        if (points.isEmpty()) return
        // A single point gives no span for bounds, so it goes through moveTo at zoom 13 with the
        // default animate value.
        if (points.size == 1) return moveTo(points[0], 13f)
        val bounds = LatLngBounds.Builder().apply {
            points.forEach { include(it.toAmap()) }
        }.build()
        // Frames two or more points, with paddingPx of space on each side.
        map.animateAndAwait(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
    }
}
