package app.gartevia.android.testing

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import app.gartevia.android.GarteViaApp
import app.gartevia.android.data.auth.AuthError
import app.gartevia.android.data.auth.AuthService
import app.gartevia.android.model.AppUser
import app.gartevia.android.stubs.device.AndroidKeyStoreStub
import app.gartevia.android.stubs.supabase.SupabaseStub
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The stand-ins every signed-in test needs: the Supabase server (started once per class loader)
 * with `gartevia.supabase.url` pointing at it, and the Android Keystore.
 */
object TestBackend {
    const val PASSWORD = "secret-pass"

    val server: SupabaseStub = SupabaseStub().start()
    private val counter = AtomicInteger()

    init {
        install()
    }

    fun install() {
        System.setProperty("gartevia.supabase.url", server.url)
        AndroidKeyStoreStub.install()
    }

    /** The app of this test, with WorkManager started as its start-up provider would on a device
     * (Robolectric merges no library manifests). */
    val app: GarteViaApp
        get() = (RuntimeEnvironment.getApplication() as GarteViaApp).also {
            if (!WorkManager.isInitialized()) WorkManager.initialize(it, Configuration.Builder().build())
        }

    /** [rule] with the ComponentActivity it launches registered first: the app's manifest declares none. */
    fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    fun newEmail(): String = "user${counter.incrementAndGet()}.${System.nanoTime()}@example.com"

    /** Signs a new account up through [auth], enters the mailed code and returns the signed-in user. */
    suspend fun signUp(auth: AuthService, email: String = newEmail(), password: String = PASSWORD): AppUser {
        try {
            auth.signUp(email, password)
        } catch (_: AuthError.EmailConfirmationRequired) {
        }
        return auth.verifyEmailCode(email, server.lastCode(email)!!)
    }
}

/** Another phone beside the app's: prefs, files and cache of its own. */
open class OtherPhone(private val name: String) : ContextWrapper(TestBackend.app) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name.$file", mode)
    override fun getFilesDir() = File(super.getFilesDir(), name).apply { mkdirs() }
    override fun getCacheDir() = File(super.getCacheDir(), name).apply { mkdirs() }
}

/** Installs [TestBackend] before Robolectric creates the application of each test. */
class TestBackendPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = TestBackend.install()
}
