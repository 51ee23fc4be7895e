package app.gartevia.android.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

internal suspend fun searchVenues(
    context: Context,
    query: String,
    initialPosition: LatLng,
    cameraState: MutableState<TownMapCamera?>,
    venueResults: MutableState<List<PlaceHit>>,
) {
    // Search around the current viewport, or the initial position before the camera is ready.
    val viewportCenter = cameraState.value?.center ?: initialPosition
    val results = PlaceSearch.search(context, query, viewportCenter)
    // Replaces the previous results instead of appending, so an empty search clears any venues
    // already shown.
    venueResults.value = results
}
