package app.gartevia.android.ui.map

import androidx.compose.ui.graphics.Color

import com.google.android.gms.maps.model.LatLng

/**
 * 一个居民（含「我」）在镇上的位置 + 外观。
 *
 * `weatherAsset` 给天气素材名，按资源名映射到本地 drawable；null = 无天气。
 */
data class TownPerson(
    val id: String,
    val name: String,
    val title: String,
    val avatarBase64: String?,
    val ring: Color,
    val point: LatLng,
    val weatherAsset: String?,
    val isMe: Boolean,
)
