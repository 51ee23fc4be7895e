/*
 * Checks three Android-free rules under Robolectric, which supplies the Uri and Location classes.
 * They decide which links become invites or password resets, when a location fix is let through,
 * and how a coordinate is shifted for privacy.
 */
package app.gartevia.android.data

import android.net.Uri
import app.gartevia.android.data.location.LocationPrivacyMasker
import app.gartevia.android.data.location.LocationThrottler
import app.gartevia.android.deeplink.DeepLink
import app.gartevia.android.deeplink.DeepLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinksAndLocationRulesTest {
    @Test
    fun deepLinksAreInvitesResetsOrNeither() {
        assertEquals(DeepLink.Invite("abc"), DeepLinkHandler.parse(Uri.parse("https://invites.example/i/abc")))
        // Invites come either from the https host under /i/ or from the custom scheme's invite
        // host, and both carry the trailing id.
        assertEquals(DeepLink.Invite("xyz"), DeepLinkHandler.parse(Uri.parse("friendstown://invite/xyz")))
        assertEquals(
            DeepLink.PasswordReset("at", "rt", 3600.0),
            DeepLinkHandler.parse(Uri.parse("https://auth.example/reset#access_token=at&refresh_token=rt")),
        )
        // A reset link without its refresh token is refused as a whole.
        assertNull(DeepLinkHandler.parse(Uri.parse("https://auth.example/reset#access_token=at")))
        assertNull(DeepLinkHandler.parse(Uri.parse("https://example.com/about")))
    }

    @Test
    fun throttlerDropsFixesTooSoonOrTooClose() {
        val throttler = LocationThrottler(minTimeIntervalMillis = 60_000, minDistanceMeters = 100f)
        assertTrue(throttler.shouldAccept(31.0, 121.0, nowMillis = 0))
        // This fix is rejected as too soon: it comes 30 s after the accepted fix, under the 60 s
        // floor, even though it is about 11 km north.
        assertFalse(throttler.shouldAccept(31.1, 121.0, nowMillis = 30_000))
        // This fix is old enough at 120 s, but only about 11 m from the fix accepted at 0. The
        // rejected 31.1 fix did not replace that reference point, or this one would pass.
        assertFalse(throttler.shouldAccept(31.0001, 121.0, nowMillis = 120_000))
        // Measured against the fix at 0, both 120 s and about 11 km clear the limits.
        assertTrue(throttler.shouldAccept(31.1, 121.0, nowMillis = 120_000))
    }

    @Test
    fun maskerMovesWithinTheRadiusAndGivesOnePlaceOnePoint() {
        val here = LocationPrivacyMasker.Coordinate(31.23, 121.47)
        val a = LocationPrivacyMasker.maskedCoordinate(here, "u1", radiusMiles = 1.0)
        // However long one stays, the place publishes this one point: nothing to average.
        assertEquals(a, LocationPrivacyMasker.maskedCoordinate(here, "u1", radiusMiles = 1.0))
        assertNotEquals(here, a)
        val results = FloatArray(1)
        android.location.Location.distanceBetween(here.latitude, here.longitude, a.latitude, a.longitude, results)
        assertTrue(results[0] <= 1609.344f)
        // Another town has an offset of its own.
        val there = LocationPrivacyMasker.Coordinate(31.33, 121.47)
        val b = LocationPrivacyMasker.maskedCoordinate(there, "u1", radiusMiles = 1.0)
        assertNotEquals(a.latitude - here.latitude, b.latitude - there.latitude, 1e-9)
        // A zero radius leaves the coordinate exactly as given.
        assertEquals(here, LocationPrivacyMasker.maskedCoordinate(here, "u1", radiusMiles = 0.0))
    }
}
