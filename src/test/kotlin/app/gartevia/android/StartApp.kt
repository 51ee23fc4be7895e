package app.gartevia.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import app.gartevia.android.stubs.pickary.PickaryServer
import app.gartevia.android.stubs.device.GoogleSignInStub
import app.gartevia.android.testing.TestBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as its host: the stand-in servers on loopback (the Supabase
 * one through [TestBackend], which also installs the Keystore stand-in before the app is created),
 * the Google sign-in stand-in,
 * the settings pointed at them, then the real GarteViaApp and MainActivity from the manifest.
 * Writes what the screen shows to target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init {
        System.setProperty("gartevia.pickary.url", PickaryServer().start().url)
        GoogleSignInStub.install(TestBackend.app)
    }

    @get:Rule val activity = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        activity.waitForIdle()
        val screen = activity.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("GarteVia started: what the screen shows is in target/start.png")
    }
}
