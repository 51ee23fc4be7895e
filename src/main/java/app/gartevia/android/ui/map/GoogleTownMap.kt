/*
 * Shows the town map with a default pin for each place hit and a custom drawn marker for each
 * person, anchored at its center. It starts centered on initialCenter at zoom 12. The camera state
 * is wrapped once in GoogleTownCamera and passed out through onCameraReady, so the caller can move
 * or fit the view. A tap on one of the map's built-in points of interest becomes a PlaceHit, and a
 * tap on another person's marker reports that person's id.
 */
package app.gartevia.android.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.PointOfInterest
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.android.gms.maps.model.LatLng

@Composable
fun GoogleTownMap(initialCenter: LatLng, people: List<TownPerson>, places: List<PlaceHit>, onPersonClick: (String) -> Unit, onPoiClick: (PlaceHit) -> Unit, onCameraReady: (TownMapCamera) -> Unit, modifier: Modifier = Modifier) {
    // The position is saved with CameraPositionState.Saver and restored after recreation.
    // initialCenter only applies when the state is first created, so later changes to it don't
    // move the camera.
    val camera = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(initialCenter, 12f)
        }
    }
    // Keyed on the state object, so the same wrapper survives recompositions and is rebuilt only
    // if the state is replaced.
    val townCamera = remember(camera) { GoogleTownCamera(camera) }
    // Runs once for each wrapper instance rather than on every recomposition, so the caller
    // receives the camera a single time per state.
    LaunchedEffect(townCamera) { onCameraReady(townCamera) }

    GoogleMap(
        modifier = modifier,
        cameraPositionState = camera,
        properties = MapProperties(),
        onPOIClick = remember(onPoiClick) {
            { poi: PointOfInterest ->
                onPoiClick(PlaceHit(name = poi.name, point = poi.latLng))
            }
        },
    ) {
        // Each place hit gets a default pin titled with its name.
        places.forEach { hit ->
            Marker(
                state = MarkerState(position = hit.point),
                title = hit.name,
            )
        }
        // The marker image is redrawn only when its keys change: the person (avatar, name, ring,
        // weather asset) and the zoom that PersonMarker draws with.
        people.forEach { person ->
            MarkerComposable(
                keys = arrayOf(person, camera.position.zoom),
                state = MarkerState(position = person.point),
                title = person.title,
                anchor = Offset(0.5f, 0.5f),
                onClick = {
                    if (person.isMe) {
                        // Own marker: leave the click to the map's default handling.
                        false
                    } else {
                        onPersonClick(person.id)
                        true // swallow the click: no default InfoWindow
                    }
                },
            ) {
                // Draws the person's avatar, ring and weather asset at the current zoom.
                PersonMarker(
                    personId = person.id,
                    name = person.name,
                    avatarBase64 = person.avatarBase64,
                    ring = person.ring,
                    weatherAsset = person.weatherAsset,
                    zoom = camera.position.zoom,
                    latitude = person.point.latitude,
                )
            }
        }
    }
}
