/*
 * Shows an AMap MapView inside Compose, converting the app's WGS-84 points to GCJ-02 for the map
 * and tapped POI points back to WGS-84. The view is built once and follows the host lifecycle for
 * resume and pause, and it is destroyed when the effect is disposed. Click listeners and the
 * camera handle are set up once per map. People and place overlays are synced again whenever their
 * lists change. Callbacks are read through updated state, so listeners that are set only once
 * still call the latest lambdas.
 */
package app.gartevia.android.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import app.gartevia.android.data.amap.ChinaCoordinates

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng as AmapLatLng
import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@Composable
fun AmapTownMap(
    initialCenter: LatLng,
    people: List<TownPerson>,
    places: List<PlaceHit>,
    onPersonClick: (String) -> Unit,
    onPoiClick: (PlaceHit) -> Unit,
    onCameraReady: (TownMapCamera) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // prepareAmap runs before the MapView is built. onCreate gets null, so no saved state is
    // restored. The camera starts at zoom 12 over initialCenter.
    val mapView =
        remember {
            TownMapEngines.prepareAmap(context)
            MapView(context).apply {
                onCreate(null)
                map.uiSettings.isZoomControlsEnabled = true
                map.uiSettings.isMyLocationButtonEnabled = false
                map.uiSettings.isRotateGesturesEnabled = false
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialCenter.toAmap(), 12f))
            }
        }

    val map = mapView.map
    val overlays = remember { AmapOverlays() }
    val townCamera = remember(map) { AmapTownCamera(map) }
    val currentOnPersonClick = rememberUpdatedState(onPersonClick)
    val currentOnPoiClick = rememberUpdatedState(onPoiClick)

    val lifecycleOwner = LocalLifecycleOwner.current
    // Runs again if lifecycleOwner or mapView changes. The observer forwards only resume and
    // pause; destruction is done in onDispose.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> mapView.onResume()
                    Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onDestroy()
        }
    }

    LaunchedEffect(map) {
        // A tagged person who is not the current user triggers onPersonClick with the tag id. The
        // user's own marker, or a marker without a PersonTag, shows its info window instead.
        // Returning true marks every click as handled.
        map.setOnMarkerClickListener { marker ->
            val tag = marker.`object` as? PersonTag
            if (tag != null && !tag.isMe) {
                currentOnPersonClick.value(tag.id)
            } else {
                marker.showInfoWindow()
            }
            true
        }
        // POI coordinates come from the map in GCJ-02 and are converted back before reaching the
        // callback.
        map.setOnPOIClickListener { poi ->
            currentOnPoiClick.value(
                PlaceHit(
                    poi.name,
                    poi.coordinate.toWgs(),
                ),
            )
        }
        // The camera is handed out only after both listeners are installed.
        onCameraReady(townCamera)
    }

    LaunchedEffect(people) {
        overlays.syncPeople(context, map, people)
    }
    LaunchedEffect(places) {
        overlays.syncPlaces(map, places)
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier,
    )
}

// AMap expects GCJ-02 coordinates; the rest of the app works in WGS-84.
internal fun LatLng.toAmap(): AmapLatLng {
    val gcj = ChinaCoordinates.toGcj02(this)
    return AmapLatLng(gcj.latitude, gcj.longitude)
}

/**
 * Inverse of toAmap, used for points read off the map.
 */
internal fun AmapLatLng.toWgs(): LatLng {
    return ChinaCoordinates.toWgs84(
        LatLng(
            latitude,
            longitude,
        ),
    )
}

internal suspend fun AMap.animateAndAwait(update: CameraUpdate) {
    // Suspends until the 300 ms animation finishes or is cancelled. Both outcomes resume normally,
    // so callers cannot tell them apart. The isActive checks keep a coroutine that has already
    // been cancelled from being resumed.
    suspendCancellableCoroutine { cont ->
        animateCamera(
            update,
            300,
            object : AMap.CancelableCallback {
                override fun onFinish() {
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onCancel() {
                    if (cont.isActive) cont.resume(Unit)
                }
            },
        )
    }
}
