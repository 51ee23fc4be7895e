/*
 * Fits the map camera to the given points, and does nothing until a camera is set.
 */
package app.gartevia.android.ui.map

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

internal suspend fun fitCameraToPoints(points: List<LatLng>, cameraState: MutableState<TownMapCamera?>) {
    cameraState.value?.fit(points, 120)
}
