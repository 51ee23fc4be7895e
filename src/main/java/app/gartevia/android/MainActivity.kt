/*
 * Turns the launch intent's data URI and notification extras into pending Compose state, then
 * hands them to the root view model once the UI is composed. Each pending value keys a
 * LaunchedEffect that acts on it and then sets it back to null, so each link or chat target is
 * handled once. onNewIntent fills the same fields for intents that arrive while the activity
 * exists. onStart and onStop record foreground status in a companion flag and tell the chat
 * repository.
 */
package app.gartevia.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import app.gartevia.android.deeplink.DeepLink
import app.gartevia.android.deeplink.DeepLinkHandler
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.ui.root.AppTab
import app.gartevia.android.ui.root.RootScreen
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import app.gartevia.android.ui.theme.GarteViaTheme

class MainActivity : ComponentActivity() {

    /**
     * Held in Compose state so that a change, including one made in onNewIntent, restarts the
     * LaunchedEffect keyed on it.
     */
    private var pendingPushTarget by mutableStateOf<ChatTarget?>(null)

    private var pendingDeepLink by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as GarteViaApp).container
        // A recreated activity (rotation) still holds the intent it was handled from; only a
        // first creation reads it, so its link or chat target is not handled again.
        if (savedInstanceState == null) {
            pendingDeepLink = intent?.data
            pendingPushTarget = pushTargetFrom(intent)
        }

        setContent {
            GarteViaTheme {
                val model: RootViewModel = viewModel(factory = RootViewModelFactory(container))
                // The callback ignores the result, so a denial changes nothing here.
                val notificationsPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { _ -> }
                val isSignedIn by model.isSignedIn.collectAsState()
                // Keyed on isSignedIn, so this runs again whenever the sign-in state changes. It
                // asks only from API 33, where POST_NOTIFICATIONS is a runtime permission.
                LaunchedEffect(isSignedIn) {
                    if (isSignedIn && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        notificationsPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // Deep link: business invite or password-reset.
                LaunchedEffect(pendingDeepLink) {
                    val uri = pendingDeepLink ?: return@LaunchedEffect
                    // A URI that parse does not recognise comes back as null and is dropped.
                    when (val link = DeepLinkHandler.parse(uri)) {
                        is DeepLink.Invite -> model.handleIncomingInvite(link.inviteId)
                        is DeepLink.PasswordReset -> model.adoptPasswordResetTokens(
                            link.accessToken,
                            link.refreshToken,
                            link.expiresIn,
                        )
                        null -> Unit
                    }
                    // Clearing the field restarts this effect, which then returns early. Because
                    // of the reset, a later intent carrying the same URI still changes the key and
                    // is handled.
                    pendingDeepLink = null
                }

                // Open the chat from a notification tap.
                LaunchedEffect(pendingPushTarget) {
                    val target = pendingPushTarget ?: return@LaunchedEffect
                    model.openChat(target)
                    model.selectTab(AppTab.CHATS)
                    // Reset after opening, so a second tap for the same chat changes the key
                    // again.
                    pendingPushTarget = null
                }

                RootScreen(model)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        inForeground = true
        (application as GarteViaApp).container.chatRepository.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        inForeground = false
        (application as GarteViaApp).container.chatRepository.onAppBackground()
    }

    companion object {
        /**
         * Volatile because isInForeground may be read off the main thread while lifecycle
         * callbacks write it.
         */
        @Volatile private var inForeground: Boolean = false

        fun isInForeground(): Boolean = inForeground
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the held intent, so later reads of intent see this one.
        setIntent(intent)
        pendingDeepLink = intent.data
        pendingPushTarget = pushTargetFrom(intent)
    }

    private fun pushTargetFrom(intent: Intent?): ChatTarget? {
        val from = intent?.getStringExtra("push_from")
        val group = intent?.getStringExtra("push_group")
        return when {
            // The group extra wins over the sender, so extras push_group "g1" and push_from "u1"
            // give Group("g1"). Empty strings count as absent.
            !group.isNullOrEmpty() -> ChatTarget.Group(group)
            !from.isNullOrEmpty() -> ChatTarget.Direct(from)
            else -> null
        }
    }
}
