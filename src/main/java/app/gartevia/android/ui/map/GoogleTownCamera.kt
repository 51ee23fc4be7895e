/*
 * Adapts a Compose CameraPositionState to TownMapCamera: center reads the current target, moveTo
 * either animates or jumps to a point and zoom, and fit frames a list of points. Every change goes
 * through the wrapped state, so a map sharing that state follows it.
 */
package app.gartevia.android.ui.map

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState

internal class GoogleTownCamera(private val state: CameraPositionState) : TownMapCamera {
  override val center: LatLng
    get() {
        return state.position.target
    }

  override suspend fun moveTo(point: LatLng, zoom: Float, animate: Boolean) {
    if (animate) state.animate(CameraUpdateFactory.newLatLngZoom(point, zoom)) else state.move(CameraUpdateFactory.newLatLngZoom(point, zoom))
  }

  override suspend fun fit(points: List<LatLng>, paddingPx: Int) {
    // An empty list leaves the camera where it is.
    if (points.isEmpty()) return
    // A single point would make zero-size bounds, so it is centered at zoom 13 instead, using the
    // interface's default for animate.
    if (points.size == 1) return moveTo(points[0], 13f)
    val builder = LatLngBounds.builder()
    for (point in points) builder.include(point)
    val bounds = builder.build()

    // paddingPx is a pixel margin kept between the bounds and the map edges, and the move is
    // always animated.
    state.animate(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
  }
}
