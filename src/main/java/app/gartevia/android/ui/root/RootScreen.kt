/*
 * Picks the single top-level screen to show from state held in RootViewModel. The checks run in a
 * fixed order: the new-password sheet, then sign-in, then the invites screen, then an open chat
 * thread. Each of these returns early, so nothing below it is composed, and only after all of them
 * does the tabbed Scaffold appear. Error and info messages from the view model become snackbars
 * and are cleared once shown. The Pickary tab comes and goes with PickaryTabVisibility, and the
 * selection falls back to Cards when that tab is hidden.
 */
package app.gartevia.android.ui.root

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import app.gartevia.android.R
import app.gartevia.android.model.pickary.LanguageStore
import app.gartevia.android.model.pickary.PickaryTabVisibility
import app.gartevia.android.ui.auth.NewPasswordScreen
import app.gartevia.android.ui.auth.SignInScreen
import app.gartevia.android.ui.cards.CardsScreen
import app.gartevia.android.ui.chat.ChatListScreen
import app.gartevia.android.ui.chat.ChatThreadScreen
import app.gartevia.android.ui.components.FloatingPillTabBar
import app.gartevia.android.ui.components.PillTabItem
import app.gartevia.android.ui.invites.InvitesScreen
import app.gartevia.android.ui.map.TownScreen
import app.gartevia.android.ui.pickary.PickaryScreen
import app.gartevia.android.ui.settings.SettingsScreen

@Composable
fun RootScreen(viewModel: RootViewModel) {
    // Collected as Compose state, so a change in sign-in status recomposes this screen and re-runs
    // the gates below.
    val signedIn by viewModel.isSignedIn.collectAsState()

    // A pending password reset takes precedence over every other screen.
    if (viewModel.showingNewPasswordSheet) {
        NewPasswordScreen(viewModel)
        return
    }

    // Everything after this gate assumes a signed-in user.
    if (!signedIn) {
        SignInScreen(viewModel)
        return
    }

    // The invite dialog does not return early, so whatever screen follows is still composed behind
    // it while incomingInviteId is non-null. Dismissing, accepting and declining each go to a
    // separate view model call.
    viewModel.incomingInviteId?.let {
        AlertDialog(
            onDismissRequest = { viewModel.dismissIncomingInvite() },
            confirmButton = {
                TextButton(onClick = { viewModel.acceptIncomingInvite() }) {
                    Text(stringResource(R.string.common_accept))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.declineIncomingInvite() }) {
                    Text(stringResource(R.string.common_decline))
                }
            },
            title = { Text(stringResource(R.string.settings_card_exchange_title)) },
            text = { Text(stringResource(R.string.settings_card_exchange_message)) },
        )
    }

    // This check comes before the chat-thread one, so if both are set, the invites screen wins.
    if (viewModel.showingInvitesScreen) {
        InvitesScreen(viewModel, onClose = { viewModel.closeInvitesScreen() })
        return
    }
    if (viewModel.openChatTarget != null) {
        ChatThreadScreen(viewModel)
        return
    }

    // Remembered so the same host, and any snackbar it is showing, survives recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    val errorMessage = viewModel.errorMessage
    val infoMessage = viewModel.infoMessage
    // The effect is keyed on the message value. A new non-null message starts it, and showSnackbar
    // suspends until that snackbar is dismissed or times out; only then is the message cleared.
    // Clearing sets the key to null, which restarts the effect with nothing to do. Errors and info
    // share one host, which shows one snackbar at a time.
    LaunchedEffect(errorMessage) {
        errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearErrorMessage()
        }
    }
    LaunchedEffect(infoMessage) {
        infoMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearInfoMessage()
        }
    }

    val unreadChats by viewModel.unreadChatCount.collectAsState()
    val context = LocalContext.current
    // Both objects are built once with the current context and shared. languageStore goes to
    // Pickary and Settings, and pickaryVisibility is read here and passed to Settings, where the
    // tab can be switched.
    val languageStore = remember { LanguageStore(context) }
    val pickaryVisibility = remember { PickaryTabVisibility(context) }

    // When Pickary is hidden (or becomes hidden), never leave the app stranded on its tab.
    LaunchedEffect(pickaryVisibility.visible) {
        if (!pickaryVisibility.visible && viewModel.selectedTab == AppTab.PICKARY) {
            viewModel.selectTab(AppTab.CARDS)
        }
    }

    Scaffold(
        bottomBar = {
            val items = buildList {
                add(PillTabItem(
                    icon = Icons.Filled.CreditCard,
                    label = stringResource(R.string.settings_tab_cards),
                    selected = viewModel.selectedTab == AppTab.CARDS,
                    onClick = { viewModel.selectTab(AppTab.CARDS) },
                ))
                add(PillTabItem(
                    icon = Icons.Filled.Map,
                    label = stringResource(R.string.settings_tab_town),
                    selected = viewModel.selectedTab == AppTab.TOWN,
                    onClick = { viewModel.selectTab(AppTab.TOWN) },
                ))
                add(PillTabItem(
                    icon = Icons.Filled.ChatBubble,
                    label = stringResource(R.string.settings_tab_chats),
                    selected = viewModel.selectedTab == AppTab.CHATS,
                    badge = unreadChats,
                    onClick = { viewModel.selectTab(AppTab.CHATS) },
                ))
                if (pickaryVisibility.visible) {
                    add(PillTabItem(
                        icon = Icons.Filled.AutoAwesome,
                        label = "Pickary",
                        selected = viewModel.selectedTab == AppTab.PICKARY,
                        onClick = { viewModel.selectTab(AppTab.PICKARY) },
                    ))
                }
                add(PillTabItem(
                    icon = Icons.Filled.Settings,
                    label = stringResource(R.string.settings_title),
                    selected = viewModel.selectedTab == AppTab.SETTINGS,
                    onClick = { viewModel.selectTab(AppTab.SETTINGS) },
                ))
            }
            FloatingPillTabBar(items = items)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (viewModel.selectedTab) {
            AppTab.CARDS -> CardsScreen(viewModel, Modifier.padding(padding))
            AppTab.TOWN -> TownScreen(viewModel, Modifier.padding(padding))
            AppTab.CHATS -> ChatListScreen(viewModel, Modifier.padding(padding))
            // Shows Cards while Pickary is selected but hidden, covering the frames before the
            // effect above switches selectedTab. Hidden Pickary content is therefore never
            // composed.
            AppTab.PICKARY -> if (pickaryVisibility.visible) {
                PickaryScreen(languageStore, Modifier.padding(padding))
            } else {
                CardsScreen(viewModel, Modifier.padding(padding))
            }
            AppTab.SETTINGS -> SettingsScreen(
                viewModel,
                languageStore,
                pickaryVisibility,
                Modifier.padding(padding),
            )
        }
    }
}
