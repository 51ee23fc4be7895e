/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps), whose renderer needs native libraries and
 * AMap's servers. MapView is a plain View on a blank Web-Mercator canvas: it draws its circles and
 * markers (the marker's icon at its anchor, else a plain pin) and the title of the marker whose
 * info window is shown. A tap on a marker goes to the marker click listener (a listener that
 * returns false, or none, shows the info window); a tap elsewhere goes to the POI click listener
 * as a place named by its coordinates. Camera moves and animations finish at once. The privacy
 * calls of MapsInitializer are accepted and do nothing.
 */
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Poi
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

object MapsInitializer {
    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) = Unit

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) = Unit

    @JvmStatic
    fun loadWorldVectorMap(load: Boolean) = Unit
}

class MapView(context: Context) : View(context) {
    val map = AMap(this)

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onDestroy() = Unit

    override fun onDraw(canvas: Canvas) = map.draw(canvas)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.tap(event.x, event.y)
        return true
    }
}

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = false
    var isRotateGesturesEnabled = true
}

class AMap internal constructor(private val view: View) {
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnPOIClickListener { fun onPOIClick(poi: Poi) }
    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(39.9, 116.4), 10f)
        private set
    internal var infoWindowMarker: Marker? = null
    private val markers = mutableListOf<Marker>()
    private val circles = mutableListOf<Circle>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var poiClickListener: OnPOIClickListener? = null
    private val density = view.resources.displayMetrics.density

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.positionIn(view.width, view.height, density)
        redraw()
    }

    fun animateCamera(update: CameraUpdate, durationMs: Long, callback: CancelableCallback?) {
        moveCamera(update)
        callback?.onFinish()
    }

    fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers += it; redraw() }

    fun addCircle(options: CircleOptions) = Circle(this, options).also { circles += it; redraw() }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

    fun setOnPOIClickListener(listener: OnPOIClickListener?) { poiClickListener = listener }

    internal fun redraw() = view.postInvalidate()

    internal fun removeOverlay(overlay: Any) {
        markers.removeAll { it === overlay }
        circles.removeAll { it === overlay }
        if (infoWindowMarker === overlay) infoWindowMarker = null
        redraw()
    }

    private fun scale() = 2.0.pow(cameraPosition.zoom.toDouble()) * density

    // The camera target sits at the centre of the view.
    private fun toScreen(point: LatLng): PointF {
        val target = cameraPosition.target
        return PointF(
            (view.width / 2.0 + (WebMercator.x(point.longitude) - WebMercator.x(target.longitude)) * scale()).toFloat(),
            (view.height / 2.0 + (WebMercator.y(point.latitude) - WebMercator.y(target.latitude)) * scale()).toFloat(),
        )
    }

    private fun fromScreen(x: Float, y: Float): LatLng {
        val target = cameraPosition.target
        return LatLng(
            WebMercator.lat(WebMercator.y(target.latitude) + (y - view.height / 2.0) / scale()),
            WebMercator.lon(WebMercator.x(target.longitude) + (x - view.width / 2.0) / scale()),
        )
    }

    private fun bounds(marker: Marker): RectF {
        val at = toScreen(marker.position)
        val width = marker.iconBitmap?.width?.toFloat() ?: (PIN_DP * density)
        val height = marker.iconBitmap?.height?.toFloat() ?: (PIN_DP * density)
        val left = at.x - width * marker.anchorU
        val top = at.y - height * marker.anchorV
        return RectF(left, top, left + width, top + height)
    }

    internal fun draw(canvas: Canvas) {
        canvas.drawColor(LAND)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        circles.forEach { circle ->
            val metresPerPixel = METRES_PER_PIXEL_AT_ZOOM_0 * cos(circle.center.latitude * PI / 180) / scale()
            val at = toScreen(circle.center)
            paint.color = circle.fillColor
            canvas.drawCircle(at.x, at.y, (circle.radius / metresPerPixel).toFloat(), paint)
        }
        markers.forEach { marker ->
            val icon = marker.iconBitmap
            if (icon != null) {
                canvas.drawBitmap(icon, null, bounds(marker), null)
            } else {
                paint.color = PIN
                canvas.drawOval(bounds(marker), paint)
            }
        }
        val shown = infoWindowMarker ?: return
        val title = shown.title ?: return
        paint.textSize = 14 * density
        val above = bounds(shown)
        val width = paint.measureText(title) + 16 * density
        val box = RectF(above.centerX() - width / 2, above.top - 28 * density, above.centerX() + width / 2, above.top - 4 * density)
        paint.color = Color.WHITE
        canvas.drawRoundRect(box, 4 * density, 4 * density, paint)
        paint.color = Color.BLACK
        canvas.drawText(title, box.left + 8 * density, box.bottom - 7 * density, paint)
    }

    internal fun tap(x: Float, y: Float) {
        val marker = markers.lastOrNull { bounds(it).contains(x, y) }
        if (marker == null) {
            infoWindowMarker = null
            redraw()
            val point = fromScreen(x, y)
            poiClickListener?.onPOIClick(Poi(String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude), point))
        } else if (markerClickListener?.onMarkerClick(marker) != true) {
            marker.showInfoWindow()
        }
    }

    private companion object {
        const val LAND = 0xFFE9E5DC.toInt()
        const val PIN = 0xFF3F7FE0.toInt()
        const val PIN_DP = 24
        const val METRES_PER_PIXEL_AT_ZOOM_0 = 40_075_016.686 / 256
    }
}

/** An update is the camera position it leads to on a map of the given size in pixels. */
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

/** Web-Mercator world coordinates at zoom 0 (256 dp round the globe); the Google map stand-in uses it too. */
internal object WebMercator {
    fun x(longitude: Double) = (longitude + 180) / 360 * 256

    fun y(latitude: Double): Double {
        val s = sin(latitude.coerceIn(-85.0, 85.0) * PI / 180)
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * 256
    }

    fun lon(x: Double) = x / 256 * 360 - 180

    fun lat(y: Double) = atan(sinh(PI * (1 - y / 128))) * 180 / PI

    /**
     * The centre (latitude, longitude) of the box and the zoom at which it fits into width × height
     * pixels less the padding on each side.
     */
    fun fit(south: Double, west: Double, north: Double, east: Double, width: Int, height: Int, padding: Int, density: Float): Triple<Double, Double, Float> {
        val dx = (x(east) - x(west)).coerceAtLeast(1e-9)
        val dy = (y(south) - y(north)).coerceAtLeast(1e-9)
        val room = min((width - 2 * padding).coerceAtLeast(1) / dx, (height - 2 * padding).coerceAtLeast(1) / dy)
        return Triple(lat((y(south) + y(north)) / 2), (west + east) / 2, log2(room / density).toFloat().coerceIn(3f, 20f))
    }
}
