/*
 * Checks how the location tracker treats fixes from the AMap and fused test clients. Each test
 * signs a user up, grants fine location and starts publishing. It then hands fixes to a client and
 * compares the tracker's raw last location with the snapshot the social repository publishes for
 * that user. The first test also polls the server until a location row for the user appears.
 */
package app.gartevia.android.location

import android.Manifest
import android.location.Location
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.stubs.device.PlayServicesPackage
import app.gartevia.android.testing.TestBackend
import com.amap.api.location.AMapLocationClient
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    private val app = TestBackend.app
    private val tracker = app.container.locationTracker

    /** Signs a new user up and starts publishing with location permission, as the app does after sign-in. */
    private fun startPublishing(): String {
        val me = runBlocking { TestBackend.signUp(app.container.authService) }.id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tracker.startPublishing(me)
        return me
    }

    private fun fix(latitude: Double, longitude: Double) = Location("gps").apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 20f
        time = System.currentTimeMillis()
    }

    private fun published(me: String): LocationSnapshot = app.container.socialRepository.locations.value.getValue(me)

    @Test
    fun amapFixInChinaIsTakenBackFromGcj02AndPublishedMasked() {
        val me = startPublishing()
        AMapLocationClient.deliver(app, fix(31.2304, 121.4737))

        // The raw fix is kept as it was delivered: 31.2304, 121.4737 comes back within 1e-6
        // degrees, so no coordinate conversion is left in it.
        val raw = tracker.lastLocation.value!!
        assertEquals(31.2304, raw.latitude, 1e-6)
        assertEquals(121.4737, raw.longitude, 1e-6)
        val shown = FloatArray(1)
        Location.distanceBetween(raw.latitude, raw.longitude, published(me).latitude, published(me).longitude, shown)
        // distanceBetween reports metres. The published point must lie at least 1 m and at most
        // 8046.72 m from the raw one, so an exact copy of the raw point fails, and so does a
        // far-off point.
        assertTrue(shown[0] in 1f..8046.72f)
        // The upload runs apart from delivery. The loop polls every 50 ms for up to 10 s for a
        // locations row whose user_id is this user, and check fails the test once the deadline
        // passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (TestBackend.server.rows("locations").none { it["user_id"]?.jsonPrimitive?.content == me }) {
            check(System.currentTimeMillis() < deadline) { "no location row uploaded" }
            Thread.sleep(50)
        }
    }

    @Test
    fun fusedFixTooSoonAfterTheLastIsRefused() {
        PlayServicesPackage.install(app)
        val me = startPublishing()
        FusedLocationProviderClient.deliver(app, fix(48.8566, 2.3522))
        val first = published(me)

        FusedLocationProviderClient.deliver(app, fix(48.9, 2.4))
        assertEquals(48.9, tracker.lastLocation.value!!.latitude, 0.0)
        // assertSame compares identity. The second fix still becomes lastLocation, but the
        // published snapshot stays the very same object, so nothing new was published for it.
        assertSame(first, published(me))
    }
}
