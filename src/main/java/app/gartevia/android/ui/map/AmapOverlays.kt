/*
 * Keeps AMap person markers (each with a filled circle) and place markers matched to the lists of
 * wanted items. People are compared by id. The people map owns the live marker and circle for each
 * id. The drawn map holds the last TownPerson applied, so an equal value skips re-rendering.
 * Places are rebuilt from scratch on every call. syncPeople suspends while pin bitmaps render,
 * then makes its map calls back in the caller's context.
 */
package app.gartevia.android.ui.map

import android.content.Context
import androidx.compose.ui.graphics.toArgb
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AmapOverlays {

    /**
     * Owns the live marker and circle for each person id; entries stay in the order of first
     * addition.
     */
    private val people = LinkedHashMap<String, Pair<Marker, Circle>>()
    /**
     * Last person value applied for each id, compared by equality to skip unchanged people; its
     * keys must match those of people.
     */
    private val drawn = LinkedHashMap<String, TownPerson>()
    private val places = mutableListOf<Marker>()

    /**
     * 把人按 [wanted] 集合在原位对齐——增、删、就地更新，不清空重来。
     *
     * 标记的 object 用 [PersonTag] 记下身份。
     */
    suspend fun syncPeople(context: Context, map: AMap, wanted: List<TownPerson>) {
        // If wanted has two entries with one id, the loop below adds the first and then updates it
        // in place with the second.
        val wantedIds = wanted.mapTo(HashSet()) { it.id }

        // ── 删：不在集合里的点 ──
        (people.keys - wantedIds).forEach { id ->
            people.remove(id)?.let { (marker, circle) ->
                marker.remove()
                circle.remove()
            }
            // Dropping the id from drawn too means the id is treated as new if it returns, and
            // gets fresh overlays.
            drawn.remove(id)
        }

        // ── 增 / 就地更新：只动真正变了的点 ──
        wanted.forEach { person ->
            // 已画过且没变的点跳过
            if (drawn[person.id] == person) return@forEach
            // Bitmap rendering runs on Dispatchers.Default; the map calls after this line run back
            // in the caller's context.
            val pin = withContext(Dispatchers.Default) {
                PersonPinBitmap.render(context, person)
            }
            val position = person.point.toAmap()
            // Forces the ring colour's alpha to 0.28 so the circle fill is translucent.
            val ringArgb = person.ring.copy(alpha = 0.28f).toArgb()

            when (val existing = people[person.id]) {
                null -> {
                    val circle = map.addCircle(
                        CircleOptions()
                            .center(position)
                            .radius(3218.688) // 2 英里
                            .fillColor(ringArgb)
                            .strokeWidth(0f),
                    )
                    val marker = map.addMarker(
                        MarkerOptions()
                            .position(position)
                            .title(person.title)
                            .icon(BitmapDescriptorFactory.fromBitmap(pin.bitmap))
                            .anchor(0.5f, pin.anchorY),
                    )
                    marker.`object` = PersonTag(person.id, person.isMe)
                    people[person.id] = marker to circle
                }
                else -> {
                    val (marker, circle) = existing
                    marker.position = position
                    marker.title = person.title
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(pin.bitmap))
                    marker.setAnchor(0.5f, pin.anchorY)
                    // Retagged on update because isMe may differ in the new value.
                    marker.`object` = PersonTag(person.id, person.isMe)
                    circle.center = position
                    circle.fillColor = ringArgb
                }
            }
            // Recorded only after the overlays are updated, so a cancellation during rendering
            // leaves this person unrecorded and redrawn on the next sync.
            drawn[person.id] = person
        }
    }

    /** 机构：整体重建，不做增量。 */
    fun syncPlaces(map: AMap, wanted: List<PlaceHit>) {
        // Markers must be removed from the map before the list is cleared; clearing alone would
        // leave them drawn.
        places.forEach { it.remove() }
        places.clear()
        wanted.forEach { place ->
            places += map.addMarker(
                MarkerOptions()
                    .position(place.point.toAmap())
                    .title(place.name),
            )
        }
    }
}
