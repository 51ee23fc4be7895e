/*
 * Looks up the city at a friend pin's location and writes the result into the given state.
 */
package app.gartevia.android.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import app.gartevia.android.ui.root.FriendPin

import com.google.android.gms.maps.model.LatLng

internal suspend fun lookUpPinCity(
    context: Context,
    pin: FriendPin,
    selectedPinCity: MutableState<String?>,
) {
    // Rebuilds the pin's coordinates as the LatLng type that PlaceSearch.cityAt takes.
    val location = LatLng(
        pin.location.latitude,
        pin.location.longitude,
    )
    selectedPinCity.value = PlaceSearch.cityAt(context, location)
}
