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
        assertEquals(DeepLink.Invite("xyz"), DeepLinkHandler.parse(Uri.parse("friendstown://invite/xyz")))
        assertEquals(
            DeepLink.PasswordReset("at", "rt", 3600.0),
            DeepLinkHandler.parse(Uri.parse("https://auth.example/reset#access_token=at&refresh_token=rt")),
        )
        assertNull(DeepLinkHandler.parse(Uri.parse("https://auth.example/reset#access_token=at")))
        assertNull(DeepLinkHandler.parse(Uri.parse("https://example.com/about")))
    }

    @Test
    fun throttlerDropsFixesTooSoonOrTooClose() {
        val throttler = LocationThrottler(minTimeIntervalMillis = 60_000, minDistanceMeters = 100f)
        assertTrue(throttler.shouldAccept(31.0, 121.0, nowMillis = 0))
        assertFalse(throttler.shouldAccept(31.1, 121.0, nowMillis = 30_000))
        assertFalse(throttler.shouldAccept(31.0001, 121.0, nowMillis = 120_000))
        assertTrue(throttler.shouldAccept(31.1, 121.0, nowMillis = 120_000))
    }

    @Test
    fun maskerMovesWithinTheRadiusAndStaysStableInAWindow() {
        val here = LocationPrivacyMasker.Coordinate(31.23, 121.47)
        val a = LocationPrivacyMasker.maskedCoordinate(here, "u1", timestampEpochSeconds = 1_000, radiusMiles = 1.0)
        val b = LocationPrivacyMasker.maskedCoordinate(here, "u1", timestampEpochSeconds = 1_100, radiusMiles = 1.0)
        assertEquals(a, b)
        assertNotEquals(here, a)
        val results = FloatArray(1)
        android.location.Location.distanceBetween(here.latitude, here.longitude, a.latitude, a.longitude, results)
        assertTrue(results[0] <= 1609.344f)
        assertEquals(here, LocationPrivacyMasker.maskedCoordinate(here, "u1", 1_000, radiusMiles = 0.0))
    }
}
