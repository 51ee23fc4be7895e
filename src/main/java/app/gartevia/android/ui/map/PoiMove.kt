/*
 * Moves the map camera onto a place hit's point, and skips the move while no camera is set.
 */
package app.gartevia.android.ui.map

import androidx.compose.runtime.MutableState

internal suspend fun moveToPoi(hit: PlaceHit, cameraState: MutableState<TownMapCamera?>) {
    cameraState.value?.moveTo(
        hit.point,
        15f,
    )
}
