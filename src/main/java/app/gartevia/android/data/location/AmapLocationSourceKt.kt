@file:JvmName("AmapLocationSourceKt")

package app.gartevia.android.data.location

import android.location.Location
import app.gartevia.android.data.amap.ChinaCoordinates
import com.amap.api.location.AMapLocation
import com.google.android.gms.maps.model.LatLng

internal fun AMapLocation.toWgs84Location(): Location? {
    // Any non-zero error code means no usable fix, so callers get null.
    if (errorCode != 0) return null
    var latLng = LatLng(latitude, longitude)
    // Only GCJ02 is shifted; other coordinate types are passed through unchanged.
    if (coordType == "GCJ02") {
        latLng = ChinaCoordinates.toWgs84(latLng)
    }
    return Location("amap").apply {
        latitude = latLng.latitude
        longitude = latLng.longitude
        accuracy = this@toWgs84Location.accuracy.toFloat()
        time = this@toWgs84Location.time
    }
}
