package app.gartevia.android.ui.map

import com.google.android.gms.maps.model.LatLng

/**
 * 与地图服务商无关的镜头抽象。
 */
interface TownMapCamera {

    /** 镜头中心点。 */
    val center: LatLng

    /** 飞到 [point]，缩放 [zoom]；[animate]=true 平滑，false 瞬时。 */
    suspend fun moveTo(point: LatLng, zoom: Float, animate: Boolean = true)

    /** 视野一屏装下 [points]，四周留 [paddingPx] 像素。 */
    suspend fun fit(points: List<LatLng>, paddingPx: Int)
}
