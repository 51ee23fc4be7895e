package app.gartevia.android.ui.map

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.gartevia.android.ui.components.AvatarCircle

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/**
 * Google 地图上的居民标记，与 [PersonPinBitmap] 同样的画法：2 英里范围圈、天气图标、圆形头像、姓名胶囊。
 * 头像中心就是整个标记的中心（锚点 0.5, 0.5）。
 */
@Composable
fun PersonMarker(
    personId: String,
    name: String,
    avatarBase64: String?,
    ring: Color,
    weatherAsset: String?,
    zoom: Float,
    latitude: Double,
) {
    // 2 miles in dp at this zoom and latitude (256 dp round the globe at zoom 0), capped so the
    // marker stays a drawable size when zoomed far in.
    val metresPerDp = 40_075_016.686 / 256 * cos(latitude * PI / 180) / 2.0.pow(zoom.toDouble())
    val ringDp = (2 * 3218.688 / metresPerDp).coerceAtMost(1_000.0).dp
    Box(contentAlignment = Alignment.Center) {
        Box(Modifier.size(ringDp).background(ring.copy(alpha = 0.28f), CircleShape))
        // Drawn before the avatar, so the avatar covers its lower part.
        weatherAsset?.let(MapWeather::drawableFor)?.let { resId ->
            Image(painterResource(resId), contentDescription = weatherAsset, modifier = Modifier.offset(y = (-30).dp).size(48.dp))
        }
        // The top spacer matches the chip below, so the avatar centre is the marker centre.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(20.dp))
            AvatarCircle(userId = personId, name = name, size = 46.dp, avatarBase64 = avatarBase64)
            Spacer(Modifier.height(2.dp))
            Box(Modifier.height(18.dp), contentAlignment = Alignment.Center) {
                Text(
                    name,
                    fontSize = 11.sp,
                    color = Color(0xFF1C1B1F),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .background(Color.White.copy(alpha = 0xD9 / 255f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 6.dp),
                )
            }
        }
    }
}
