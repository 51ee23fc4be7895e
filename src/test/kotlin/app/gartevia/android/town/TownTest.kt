/*
 * Runs Town with two accounts on one server. User A is signed up on an OtherPhone context with its
 * own client, social repository and location tracker, and user B on the app's container. townOfB
 * names A, signs B up, has A create an invite, opens Town for B, then has B accept and A approve.
 * Tests feed fixes to A's tracker through the fused or AMap test clients. They wait through until
 * for B's view model, the map markers, the notification manager or WorkManager to show the result.
 */
package app.gartevia.android.town

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.app.PendingIntent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import app.gartevia.android.data.amap.ChinaCoordinates
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.location.LocationTracker
import app.gartevia.android.data.location.LocationUpdatesReceiver
import app.gartevia.android.data.location.TravelDetector
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.SupabaseSocialRepository
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.stubs.device.PlayServicesPackage
import app.gartevia.android.model.SharingPolicy
import app.gartevia.android.MainActivity
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.map.TownScreen
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import app.gartevia.android.ui.theme.GarteViaTheme
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The Town jobs with two users on the Supabase stand-in: A publishes from a device of its own
 * (its fixes handed to the location stand-ins), B looks at Town through the app's view model:
 * the first job through MainActivity, the others on the screen alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TownTest.Places::class])
class TownTest {
    /** The device's geocoder: a city on each side of 35° N, and one square in Shanghai for any query. */
    @Implements(Geocoder::class)
    class Places {
        /**
         * Any latitude above 35 is named Beijing, and anything else Shanghai. SHANGHAI at 31.23
         * and BEIJING at 39.90 fall on opposite sides.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(Address(Locale.US).apply { locality = if (latitude > 35) "Beijing" else "Shanghai" })

        /**
         * Every name query gives one address, named after the query with Square appended, at
         * SQUARE's coordinates, whatever the bounds.
         */
        @Implementation
        fun getFromLocationName(name: String, maxResults: Int, south: Double, west: Double, north: Double, east: Double) =
            listOf(Address(Locale.US).apply { featureName = "$name Square"; latitude = SQUARE.latitude; longitude = SQUARE.longitude })
    }

    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = TestBackend.withComponentActivity(rule)

    private val app = TestBackend.app
    private val phoneA = OtherPhone("a")
    private val clientA = SupabaseClient(phoneA)
    /**
     * A's account is created when the test instance is built, so each test gets a new A.
     */
    private val idA = runBlocking { TestBackend.signUp(SupabaseAuthService(clientA)) }.id
    private val repoA = SupabaseSocialRepository(clientA, LocalCache(phoneA), DeviceKeyStore(phoneA), PushService(phoneA, clientA))
    private val trackerA = LocationTracker(phoneA, repoA) { idA }

    init {
        // Permissions are granted on the app, which phoneA wraps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        repoA.start(idA)
    }

    @After
    fun stop() {
        activity?.close()
        trackerA.stopPublishing()
        repoA.stop()
    }

    private fun fix(point: LatLng) = Location("test").apply { latitude = point.latitude; longitude = point.longitude; accuracy = 20f }

    /**
     * Polls for up to 20 s, idling the main looper before each read, and returns the first
     * non-null value. A null result keeps the wait going.
     */
    private fun <T : Any> until(value: () -> T?): T {
        var found: T? = null
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            found = value()
            found != null
        }
        return found!!
    }

    private var activity: ActivityScenario<MainActivity>? = null

    /** B signs up, opens Town ([open], by default the screen alone) and becomes A's approved contact. */
    private fun townOfB(
        open: () -> RootViewModel = {
            RootViewModelFactory(app.container).create(RootViewModel::class.java, CreationExtras.Empty)
                .also { model -> rule.setContent { GarteViaTheme { TownScreen(model) } } }
        },
    ): RootViewModel {
        // A's profile must have loaded before it is renamed.
        until { repoA.profiles.value[idA] }
        runBlocking { repoA.updateMyDisplayName("Alice", idA) }
        val idB = runBlocking { TestBackend.signUp(app.container.authService) }.id
        // The expiry is one hour from now, in milliseconds.
        val invite = repoA.createInvite(idA, System.currentTimeMillis() + 3_600_000, null)
        // B can only accept once the invite row is on the server.
        until { TestBackend.server.rows("invites").firstOrNull() }
        val model = open()
        // acceptInvite is retried until it returns a non-null result.
        until { runBlocking { app.container.socialRepository.acceptInvite(invite.id, idB, false) } }
        // A's approval completes the connection that B's pin list depends on.
        repoA.approveConnection(idA, idB)
        return model
    }

    @Test
    fun friendIsShownInTheirCityWithTheWeatherUntilTheyPause() {
        PlayServicesPackage.install(app)
        val model = townOfB {
            activity = ActivityScenario.launch(Intent(app, MainActivity::class.java))
            rule.onNodeWithText("Town").performClick()
            RootViewModel.getActive()!!
        }
        trackerA.startPublishing(idA)
        // A's phone is not this process's app: its background subscription stays off here.
        LocationServices.getFusedLocationProviderClient(phoneA).removeLocationUpdates(
            PendingIntent.getBroadcast(phoneA, 0, Intent(phoneA, LocationUpdatesReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE),
        )
        FusedLocationProviderClient.deliver(phoneA, fix(SHANGHAI))
        // The snapshot A published, which B's pin must equal.
        val published = repoA.locations.value.getValue(idA)
        // Each poll runs handleResealPush for B, then looks for exactly one pin whose display name
        // is A's.
        val pin = until { runBlocking { app.container.socialRepository.handleResealPush() }; model.friendPins.value.singleOrNull()?.takeIf { it.profile.user.displayName == "Alice" } }
        assertEquals(published, pin.location)
        // The serialized locations rows must not contain the word latitude anywhere.
        assertFalse(TestBackend.server.rows("locations").toString().contains("latitude"))

        // A's single marker node must also carry a description containing Weather.
        until { rule.onAllNodes(hasContentDescription("Alice")).fetchSemanticsNodes().singleOrNull()?.takeIf { hasContentDescription("Weather", substring = true).matches(it) } }
        rule.onNodeWithContentDescription("Alice").performClick()
        // Tapping A's marker shows her city, named Shanghai by the geocoder shadow.
        until { rule.onAllNodes(hasText("Shanghai")).fetchSemanticsNodes().firstOrNull() }

        runBlocking { repoA.updateMySharingPolicy(SharingPolicy(pauseSharing = true), idA) }
        // After the pause A's marker must be gone, with the reseal push run again on every poll.
        until { runBlocking { app.container.socialRepository.handleResealPush() }; true.takeIf { rule.onAllNodes(hasContentDescription("Alice")).fetchSemanticsNodes().isEmpty() } }
    }

    @Test
    fun amapShowsThePinOnItsGridAndAVenueSearchMovesTheCamera() {
        val model = townOfB()
        trackerA.startPublishing(idA)
        AMapLocationClient.deliver(phoneA, fix(SHANGHAI))
        val pin = until { runBlocking { app.container.socialRepository.handleResealPush() }; model.friendPins.value.singleOrNull()?.takeIf { it.profile.user.displayName == "Alice" } }
        // The AMap view is found by walking down from the decor view.
        val map = until { findMap(rule.activity.window.decorView) }.map
        @Suppress("UNCHECKED_CAST")
        val markers = map.javaClass.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>
        val marker = until { markers.firstOrNull { it.title == "Alice" } }
        // The marker must sit exactly at the pin's coordinates converted with toGcj02.
        val gcj = ChinaCoordinates.toGcj02(LatLng(pin.location.latitude, pin.location.longitude))
        assertEquals(gcj.latitude to gcj.longitude, marker.position.latitude to marker.position.longitude)

        rule.onNodeWithText("Cafes").performClick()
        val square = ChinaCoordinates.toGcj02(SQUARE)
        // The camera must end exactly at SQUARE converted with toGcj02.
        until { map.cameraPosition.target.takeIf { it.latitude == square.latitude && it.longitude == square.longitude } }
    }

    @Test
    fun halfAnHourFarFromHomeRaisesTheTravelNotice() {
        // The wait runs on the main looper's clock instead of the wall clock.
        val detector = LocationTracker::class.java.getDeclaredField("travelDetector").apply { isAccessible = true }.get(trackerA)
        TravelDetector::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(detector, CoroutineScope(Dispatchers.Main))
        trackerA.startPublishing(idA)
        AMapLocationClient.deliver(phoneA, fix(SHANGHAI))
        // A Shanghai fix then a Beijing fix moves A far from where it started.
        AMapLocationClient.deliver(phoneA, fix(BEIJING))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        // No notice after 29 minutes; one more minute, 30 in all, must raise it.
        assertEquals(null, notices.getNotification(4103))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val notice = until { notices.getNotification(4103) }
        // The title names the geocoder's city for the Beijing fix.
        assertEquals("Welcome to Beijing", notice.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun bootSchedulesTheBackgroundFix() {
        runBlocking { TestBackend.signUp(app.container.authService) }
        // Finds any unfinished work under the unique name amap-background-location.
        val scheduled = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("amap-background-location").get().firstOrNull { !it.state.isFinished } }
        assertEquals(null, scheduled())
        // The boot broadcast is addressed to the app's own package.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        until(scheduled)
    }

    /**
     * Searches the view tree depth-first and returns the first MapView, or null.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) } }

    private companion object {
        val SHANGHAI = LatLng(31.2304, 121.4737)
        val BEIJING = LatLng(39.9042, 116.4074)
        val SQUARE = LatLng(31.2336, 121.4750)
    }
}
