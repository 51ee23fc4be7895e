/*
 * Both lookups run the blocking Geocoder on the IO dispatcher and turn any thrown exception into
 * no result through runCatching. The Task.await helper bridges a Play services Task into a
 * suspending call.
 */
package app.gartevia.android.ui.map

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 地点搜索：在视野附近按名称找地点，按坐标找城市，都经由系统 [Geocoder]。失败或无结果时返回空。
 */
object PlaceSearch {
    /** Half the side of the search box around the viewport centre, in degrees (about 25 km). */
    private const val SPAN = 0.25
    private const val MAX_RESULTS = 10

    @Suppress("DEPRECATION")
    suspend fun search(context: Context, query: String, near: LatLng): List<PlaceHit> = withContext(Dispatchers.IO) {
        // A null result from Geocoder and a thrown exception both end as an empty list through
        // orEmpty.
        runCatching {
            // The box is near ± SPAN on both axes: near (31.2, 121.5) searches latitude 30.95 to
            // 31.45 and longitude 121.25 to 121.75.
            Geocoder(context, Locale.getDefault()).getFromLocationName(
                query, MAX_RESULTS,
                near.latitude - SPAN, near.longitude - SPAN, near.latitude + SPAN, near.longitude + SPAN,
            )
        }.getOrNull().orEmpty()
            .filter { it.hasLatitude() && it.hasLongitude() }
            .map { PlaceHit(it.featureName ?: query, LatLng(it.latitude, it.longitude)) }
    }

    /** The city at [point], as the travel notice names it: locality, else the region. */
    @Suppress("DEPRECATION")
    suspend fun cityAt(context: Context, point: LatLng): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Only the first address is asked for; no address gives null, and a missing locality
            // falls back to adminArea, which may itself be null.
            Geocoder(context, Locale.getDefault()).getFromLocation(point.latitude, point.longitude, 1)?.firstOrNull()
        }.getOrNull()?.let { it.locality ?: it.adminArea }
    }
}

/** 挂起等待 [Task] 的结果：成功返回结果，失败抛出异常，取消则取消协程。 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    addOnCanceledListener { cont.cancel() }
}
