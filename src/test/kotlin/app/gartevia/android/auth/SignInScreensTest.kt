/*
 * Drives each sign-in path end to end against TestBackend's server. Each test either launches
 * MainActivity or composes the gate and the new-password sheet itself around one lazily built
 * RootViewModel, then types and clicks by string resource. The server hands back the mailed codes
 * and reset links through lastCode and resetLink, so no mail is read. Signed-in state is checked
 * by comparing the view model's user id with the server's id for this test's address. The After
 * hook closes any launched activity and stops the container's social and chat repositories.
 */
package app.gartevia.android.auth

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.test.core.app.ActivityScenario
import app.gartevia.android.MainActivity
import app.gartevia.android.R
import app.gartevia.android.data.auth.AuthError
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.deeplink.DeepLink
import app.gartevia.android.deeplink.DeepLinkHandler
import app.gartevia.android.stubs.device.GoogleSignInStub
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.testing.TestBackend.PASSWORD
import app.gartevia.android.ui.auth.NewPasswordScreen
import app.gartevia.android.ui.auth.SignInScreen
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import app.gartevia.android.ui.theme.GarteViaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sign-in gate and the new-password sheet with the real view model against the Supabase
 * stand-in: the first job through MainActivity, the others composed as RootScreen composes them
 * while nobody is signed in.
 */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    /**
     * Not a JUnit rule by itself: it is applied only through the chain below, which TestBackend
     * builds around it.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = TestBackend.withComponentActivity(rule)

    private val server = TestBackend.server
    private val app get() = TestBackend.app
    /**
     * Read once per test instance, and JUnit builds a new instance for each test, so every helper
     * in one test uses the same address.
     */
    private val email = TestBackend.newEmail()
    /**
     * Lazy, so it is built on first use inside a test body; the MainActivity test never reads it.
     */
    private val vm by lazy { RootViewModelFactory(app.container).create(RootViewModel::class.java, CreationExtras.Empty) }

    /**
     * Set only by the test that launches MainActivity; it stays null otherwise, and stop() allows
     * for that with a null-safe call.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    @After fun stop() { activity?.close(); app.container.socialRepository.stop(); app.container.chatRepository.stop() }

    /** Opens the app, from [link] when given, as MainActivity hands a reset link to the view model. */
    private fun launch(link: String? = null) {
        (link?.let { DeepLinkHandler.parse(Uri.parse(it)) } as? DeepLink.PasswordReset)?.let {
            // Only a link that parses to a password reset passes the cast. Its tokens reach the
            // view model before anything is composed, while any other link, or none, skips this
            // step.
            vm.adoptPasswordResetTokens(it.accessToken, it.refreshToken, it.expiresIn)
        }
        rule.setContent {
            val signedIn by vm.isSignedIn.collectAsState()
            // The sheet wins over the gate. Once the user is signed in and no sheet is showing,
            // nothing is composed, which is how assertSignedIn sees the tagline disappear.
            GarteViaTheme { if (vm.showingNewPasswordSheet) NewPasswordScreen(vm) else if (!signedIn) SignInScreen(vm) }
        }
    }

    /**
     * Resolves text the way the screens do, including format arguments such as the email in the
     * confirmation messages.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Scrolls first because the button may sit below the visible part of a scrolling screen.
     */
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun type(label: Int, value: String) = rule.onNodeWithText(text(label)).performTextInput(value)
    /**
     * Polls for up to 20 seconds. It uses onAll because onNodeWithText fails when a text appears
     * in more than one node.
     */
    private fun await(shown: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty()
    }

    /** Mails [email] a reset link and opens the app from it. */
    private fun openResetLink() {
        // The account has to exist before a reset can be mailed. The server then records the link
        // that launch() opens.
        server.createUser(email, PASSWORD)
        runBlocking { app.container.authService.sendPasswordReset(email) }
        launch(server.resetLink(email))
        await(text(R.string.auth_choose_new_password))
    }

    /** The real view model holds [email]'s account and the gate is gone. */
    private fun assertSignedIn() {
        // The condition reads no node, so it lets the main looper run the view model's work itself.
        rule.waitUntil(20_000) { rule.waitForIdle(); vm.currentUser.value?.id == server.userId(email) }
        // The tagline belongs to the sign-in screen, so its absence shows the gate has been
        // replaced.
        rule.onNodeWithText(text(R.string.auth_tagline)).assertDoesNotExist()
    }

    @Test
    fun signUpThenEnterTheMailedCode() {
        activity = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        click(R.string.auth_use_password_instead)
        click(R.string.auth_need_account)
        type(R.string.auth_email, email)
        type(R.string.auth_password, PASSWORD)
        click(R.string.auth_sign_up)
        await(text(R.string.auth_emailed_confirm_code, email))
        // lastCode returns the code the server recorded for this address, and !! fails the test at
        // once if none was sent.
        type(R.string.auth_six_digit_code, server.lastCode(email)!!)
        click(R.string.auth_verify_and_sign_in)
        // The gate gives way to the tabs, and the session outlives a restart.
        await(text(R.string.settings_tab_cards))
        // A fresh client and auth service over the same app restore the session from what was
        // stored, as a restart would, and the restored id must be the server's id.
        assertEquals(server.userId(email), runBlocking { SupabaseAuthService(SupabaseClient(app)).restoreSession() }?.id)
    }

    @Test
    fun passwordSignInShowsAWrongPasswordThenSignsIn() {
        server.createUser(email, PASSWORD)
        launch()
        click(R.string.auth_use_password_instead)
        type(R.string.auth_email, email)
        type(R.string.auth_password, "not-the-password")
        click(R.string.auth_sign_in)
        await(text(R.string.auth_error_wrong_credentials))
        // Replacement rather than input, so the correct password does not get appended to the
        // wrong one.
        rule.onNodeWithText(text(R.string.auth_password)).performTextReplacement(PASSWORD)
        click(R.string.auth_sign_in)
        assertSignedIn()
    }

    @Test
    fun emailCodeSignsIn() {
        launch()
        type(R.string.auth_email, email)
        click(R.string.auth_email_me_code)
        await(text(R.string.auth_emailed_sign_in_code, email))
        type(R.string.auth_six_digit_code, server.lastCode(email)!!)
        click(R.string.auth_verify_and_sign_in)
        assertSignedIn()
    }

    @Test
    fun resetByCodeSetsThePasswordAndSignsIn() {
        server.createUser(email, PASSWORD)
        launch()
        click(R.string.auth_use_password_instead)
        click(R.string.auth_forgot_password)
        type(R.string.auth_email, email)
        click(R.string.auth_send_reset_link_and_code)
        await(text(R.string.auth_reset_sent, email))
        type(R.string.auth_six_digit_code, server.lastCode(email)!!)
        type(R.string.auth_new_password, "new-password")
        click(R.string.auth_set_password_and_sign_in)
        assertSignedIn()
        // runCatching keeps the expected failure as a value. The old password must now be refused,
        // and the cast below fails the test if a different error type comes back.
        val old = runBlocking { runCatching { app.container.authService.signIn(email, PASSWORD) } }.exceptionOrNull()
        assertEquals(R.string.auth_error_wrong_credentials, (old as AuthError.Message).res)
    }

    @Test
    fun resetLinkOpensTheSheetThatSetsTheNewPassword() {
        openResetLink()
        type(R.string.auth_new_password, "new-password")
        click(R.string.auth_confirm)
        assertSignedIn()
    }

    @Test
    fun cancellingTheSheetLeavesTheSignInScreen() {
        openResetLink()
        // Cancelling returns to the sign-in screen, and its email-code button proves it.
        click(R.string.auth_cancel)
        await(text(R.string.auth_email_me_code))
    }

    @Test
    fun continueWithGoogleSignsInTheDevicesAccount() {
        // Installed before launch, with this test's address, so the Google button finds an account
        // to sign in with.
        GoogleSignInStub.install(app, email)
        launch()
        click(R.string.auth_continue_with_google)
        assertSignedIn()
    }
}
