/*
 * Stand-in for maps-compose (com.google.maps.android.compose), Google's map renderer for Compose,
 * which needs the Play services map library. GoogleMap is a plain Box on a blank Web-Mercator
 * canvas that composes its content: each Marker or MarkerComposable sits at its point by its
 * anchor, MarkerComposable composes its content live (the keys are not needed), and every marker
 * carries its title as content description. A tap on a marker goes to its onClick (one that returns
 * false shows or hides the title above it); a tap elsewhere goes to onPOIClick as a place named by
 * its coordinates. Camera moves and animations finish at once.
 */
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.amap.api.maps.WebMercator
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PointOfInterest
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)) {
    var position by mutableStateOf(position)
    internal var size by mutableStateOf(IntSize.Zero)
    internal var density = 1f

    fun move(update: CameraUpdate) {
        position = update.positionIn(size.width, size.height, density)
    }

    suspend fun animate(update: CameraUpdate) = move(update)

    private fun scale() = 2.0.pow(position.zoom.toDouble()) * density

    // The camera target sits at the centre of the map.
    internal fun toScreen(point: LatLng) = Offset(
        (size.width / 2.0 + (WebMercator.x(point.longitude) - WebMercator.x(position.target.longitude)) * scale()).toFloat(),
        (size.height / 2.0 + (WebMercator.y(point.latitude) - WebMercator.y(position.target.latitude)) * scale()).toFloat(),
    )

    internal fun placeAt(at: Offset): PointOfInterest {
        val point = LatLng(
            WebMercator.lat(WebMercator.y(position.target.latitude) + (at.y - size.height / 2.0) / scale()),
            WebMercator.lon(WebMercator.x(position.target.longitude) + (at.x - size.width / 2.0) / scale()),
        )
        return PointOfInterest(point, String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude))
    }

    companion object {
        val Saver: Saver<CameraPositionState, CameraPosition> = Saver(
            save = { it.position },
            restore = { CameraPositionState(it) },
        )
    }
}

class MapProperties

class MarkerState(val position: LatLng)

private val LocalCamera = staticCompositionLocalOf<CameraPositionState> { error("A marker belongs in a GoogleMap") }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState,
    properties: MapProperties = MapProperties(),
    onPOIClick: ((PointOfInterest) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current.density
    Box(
        modifier
            .clipToBounds()
            .background(Color(0xFFE9E5DC))
            .onSizeChanged { cameraPositionState.size = it; cameraPositionState.density = density }
            .pointerInput(cameraPositionState, onPOIClick) {
                detectTapGestures { at -> onPOIClick?.invoke(cameraPositionState.placeAt(at)) }
            },
    ) {
        CompositionLocalProvider(LocalCamera provides cameraPositionState, content = content)
    }
}

@Composable
fun Marker(state: MarkerState, title: String? = null) {
    MarkerComposable(state = state, title = title, anchor = Offset(0.5f, 1f)) {
        Box(Modifier.size(20.dp).background(Color(0xFFE8453C), CircleShape))
    }
}

@Composable
fun MarkerComposable(
    vararg keys: Any,
    state: MarkerState,
    title: String? = null,
    anchor: Offset = Offset(0.5f, 1f),
    onClick: (com.google.android.gms.maps.model.Marker) -> Boolean = { false },
    content: @Composable () -> Unit,
) {
    val camera = LocalCamera.current
    var titleShown by remember { mutableStateOf(false) }
    var height by remember { mutableIntStateOf(0) }
    Box(
        Modifier
            .pinnedAt(camera, state.position, anchor)
            .onSizeChanged { height = it.height }
            .semantics { title?.let { contentDescription = it } }
            .clickable { if (!onClick(com.google.android.gms.maps.model.Marker())) titleShown = !titleShown },
    ) { content() }
    if (titleShown && title != null) {
        Text(
            title,
            Modifier
                .pinnedAt(camera, state.position, Offset(0.5f, 1f), lift = (anchor.y * height).roundToInt())
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/** Places the node so that its anchor point lies on [point], raised by [lift] pixels. */
private fun Modifier.pinnedAt(camera: CameraPositionState, point: LatLng, anchor: Offset, lift: Int = 0) =
    layout { measurable, _ ->
        val placeable = measurable.measure(Constraints())
        val at = camera.toScreen(point)
        layout(placeable.width, placeable.height) {
            placeable.place((at.x - anchor.x * placeable.width).roundToInt(), (at.y - anchor.y * placeable.height).roundToInt() - lift)
        }
    }
