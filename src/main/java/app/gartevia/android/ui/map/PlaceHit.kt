package app.gartevia.android.ui.map

import com.google.android.gms.maps.model.LatLng

/**
 * 地点搜索命中：名称 + 坐标。
 */
data class PlaceHit(val name: String, val point: LatLng)
