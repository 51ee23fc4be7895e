/*
 * Draws the Cards tab from RootViewModel flows and keeps all screen-local choices in remembered
 * state. Contacts' shared pins are reverse-geocoded off the main thread into a user-id-to-city
 * map. That map feeds the city menu, the city filter and each row's place line. Entries are
 * filtered first by the chosen city and then by the search text, and rows are drawn below any
 * profiles awaiting my approval. Rows only raise callbacks: each sets one nullable state value,
 * and a non-null value shows the matching details sheet or confirmation dialog until it is cleared
 * again.
 */
package app.gartevia.android.ui.cards

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.provider.ContactsContract
import android.provider.ContactsContract.Intents.Insert
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.gartevia.android.R
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile
import app.gartevia.android.ui.components.PillSearchField
import app.gartevia.android.ui.root.AppTab
import app.gartevia.android.ui.root.CardEntry
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.theme.cardStock
import app.gartevia.android.ui.theme.screenTitle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Cards tab: the people who scanned my card and wait for mine, then my contacts' cards with
 * search and a city filter. A card opens its details sheet; its menu saves it to the phone's
 * contacts, or deletes, blocks or reports the contact after a confirmation.
 */
@Composable
fun CardsScreen(viewModel: RootViewModel, modifier: Modifier = Modifier) {
    // Used off the composition for the geocoder lookups and to start the contacts app.
    val context = LocalContext.current
    // Each collected flow recomposes the screen when it emits, so the filters below are recomputed
    // from fresh data every time.
    val entries by viewModel.cardEntries.collectAsState()
    val pending by viewModel.pendingApprovalProfiles.collectAsState()
    val nicknames by viewModel.contactNicknames.collectAsState()
    val pins by viewModel.friendPins.collectAsState()
    val myLocation by viewModel.locationTracker.lastLocation.collectAsState()
    // Raw search text; it is trimmed only when compared, so the field keeps whatever the user
    // typed.
    var query by remember { mutableStateOf("") }
    // Null means no city filter; the menu's first item resets it to null.
    var city by remember { mutableStateOf<String?>(null) }
    var showCities by remember { mutableStateOf(false) }
    // While non-null, the details sheet for this entry is shown; both the sheet's dismiss and its
    // message action set it back to null.
    var opened by remember { mutableStateOf<CardEntry?>(null) }
    // Each of these three holds the profile whose confirmation dialog is open; confirm and cancel
    // both clear it.
    var deleting by remember { mutableStateOf<UserProfile?>(null) }
    var blocking by remember { mutableStateOf<UserProfile?>(null) }
    var reporting by remember { mutableStateOf<UserProfile?>(null) }
    // Set on the first card opened and never reset here, so the tap hint disappears for as long as
    // this state is remembered.
    var detailsSeen by remember { mutableStateOf(false) }

    // The cities come from the contacts' shared locations, looked up again when the pins change.
    val pinByUser = pins.associateBy { it.profile.user.id }
    // Starts empty, so until the first lookup finishes there are no cities to pick and rows show
    // no city text.
    var cityByUser by remember { mutableStateOf(emptyMap<String, String>()) }
    // Keyed on pins: a new pins list cancels a lookup still running and starts a fresh one.
    LaunchedEffect(pins) {
        cityByUser = withContext(Dispatchers.IO) {
            // Pins whose lookup yields no name are dropped, so those users never match a chosen
            // city; a repeated user id keeps its last city.
            pins.mapNotNull { pin -> cityAt(context, pin.location)?.let { pin.profile.user.id to it } }.toMap()
        }
    }
    // One menu entry per city, sorted by string order; for example cities Lyon, Lyon and Annecy
    // give the menu Annecy, Lyon.
    val cities = cityByUser.values.distinct().sorted()
    // With a city chosen, entries whose user has no resolved city are left out.
    val inCity = entries.filter { city == null || cityByUser[it.profile.user.id] == city }
    // A case-insensitive match on the name, my nickname for them, or the card's title and company.
    val shown = inCity.filter { entry ->
        val profile = entry.profile
        // Null fields are skipped; for example the query " ann " is trimmed to "ann" and matches a
        // display name of "Joanna".
        query.isBlank() || listOfNotNull(profile.user.displayName, nicknames[profile.user.id], profile.card?.headline)
            .any { it.contains(query.trim(), ignoreCase = true) }
    }

    // Header, search field and city filter sit above the list, which fills the remaining height.
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.cards_title), style = screenTitle)
            // openInvitesAction returns a reference to the view model's method, so the click goes
            // straight to openInvitesScreen.
            Button(onClick = openInvitesAction(viewModel)) {
                Icon(imageVector = Icons.Filled.QrCode, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = stringResource(R.string.cards_exchange_cards))
            }
        }
        PillSearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = stringResource(R.string.cards_search_placeholder),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // The Box anchors the city DropdownMenu to the filter button.
        Box(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = { showCities = true }) {
                // Shows the chosen city when there is one, or else the prompt to filter.
                Text(city?.let { stringResource(R.string.cards_showing_city, it) } ?: stringResource(R.string.cards_filter_by_city))
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = showCities, onDismissRequest = { showCities = false }) {
                // Always first in the menu, so the filter can be cleared even when no city is
                // known.
                DropdownMenuItem(text = {
                    Text(text = stringResource(R.string.cards_all_cities))
                }, onClick = { city = null; showCities = false })
                cities.forEach { name ->
                    DropdownMenuItem(text = { Text(name) }, onClick = { city = name; showCities = false })
                }
                // A disabled item, so an empty menu still explains itself and cannot be picked.
                if (cities.isEmpty()) DropdownMenuItem(text = {
                    Text(text = stringResource(R.string.cards_no_shared_cities))
                }, onClick = {}, enabled = false)
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The section header and the pending tiles exist only while someone is waiting; they
            // ignore the search and the city filter.
            if (pending.isNotEmpty()) {
                item {
                    Text(text = stringResource(R.string.cards_scanned_your_card), style =
                        MaterialTheme.typography.titleSmall)
                }
                pendingApprovalItems(pending, viewModel)
            }
            // One item explains why nothing is listed; the checks run in order, so having no cards
            // at all wins over an empty city.
            if (shown.isEmpty()) {
                item {
                    val empty = when {
                        // For example, with three cards and a city chosen that none of them is in,
                        // this branch is skipped and the next one shows the no-cards-in-city text.
                        entries.isEmpty() -> R.string.cards_empty_no_cards
                        inCity.isEmpty() -> R.string.cards_empty_no_cards_in_city
                        else -> R.string.cards_empty_no_match
                    }
                    Text(stringResource(empty), Modifier.fillMaxWidth().padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The item is always in the list; only its content animates in and out.
            item {
                // The hint shows until a card has been opened.
                AnimatedVisibility(visible = shown.isNotEmpty() && !detailsSeen) {
                    Text(text = stringResource(R.string.cards_tap_for_details), color =
                        MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Keyed by user id, so each row's remembered menu state follows its contact as
            // filtering changes which rows are shown; ids must be unique within the list.
            items(shown, key = { it.profile.user.id }) { entry ->
                val profile = entry.profile
                // Their last shared location, or null when they share none.
                val snapshot = pinByUser[profile.user.id]?.location
                // The place line joins up to three parts with " · ": the city, a distance needing
                // both my location and theirs, and the time of their update. If all three are null
                // the joined string is empty and becomes null, so the row shows no place line.
                CardRow(
                    entry = entry,
                    nickname = nicknames[profile.user.id],
                    place = listOfNotNull(
                        cityByUser[profile.user.id],
                        snapshot?.let { s -> myLocation?.let { stringResource(R.string.cards_distance_approx_km, formatDistance(distanceTo(it, s))) } },
                        snapshot?.let { stringResource(R.string.cards_updated, DateUtils.getRelativeTimeSpanString(it.timestamp).toString()) },
                    ).joinToString(" · ").ifEmpty { null },
                    onOpen = { opened = entry; detailsSeen = true },
                    onSaveToContacts = { existing -> context.saveToContacts(profile, existing) },
                    onDelete = { deleting = profile },
                    onBlock = { blocking = profile },
                    onReport = { reporting = profile },
                )
            }
        }
    }

    // While an entry is opened its sheet is drawn over the list.
    opened?.let { entry ->
        val id = entry.profile.user.id
        // The message action clears the sheet before it opens the direct chat and switches to the
        // Chats tab.
        CardDetailSheet(
            profile = entry.profile,
            viewModel = viewModel,
            // While they have not shared back, their location is held back from me.
            locationNote = if (entry.awaitingApproval) stringResource(R.string.cards_location_hidden) else cityByUser[id],
            snapshot = pinByUser[id]?.location,
            onMessage = {
                opened = null
                viewModel.openChat(ChatTarget.Direct(id))
                viewModel.selectTab(AppTab.CHATS)
            },
            onDismiss = { opened = null },
        )
    }

    // Confirming removes the contact by user id and closes the dialog; dismissing only closes it.
    deleting?.let { profile ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { viewModel.removeContact(profile.user.id); deleting = null }) {
                    Text(text = stringResource(R.string.cards_delete), color =
                        MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) {
                    Text(text = stringResource(R.string.cards_cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.cards_delete_title))
            },
            text = { Text(stringResource(R.string.cards_delete_message)) },
        )
    }
    // Blocking passes the display name along with the id.
    blocking?.let { profile ->
        AlertDialog(
            onDismissRequest = { blocking = null },
            confirmButton = {
                TextButton(onClick = { viewModel.blockContact(profile.user.id, profile.user.displayName); blocking = null }) {
                    Text(text = stringResource(R.string.cards_block), color =
                        MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { blocking = null }) {
                    Text(text = stringResource(R.string.cards_cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.cards_block_title))
            },
            text = { Text(stringResource(R.string.cards_block_message)) },
        )
    }
    // Report-and-block also passes the display name; the dialog closes right after the call.
    reporting?.let { profile ->
        AlertDialog(
            onDismissRequest = { reporting = null },
            confirmButton = {
                TextButton(onClick = { viewModel.reportAndBlockContact(profile.user.id, profile.user.displayName); reporting = null }) {
                    Text(text = stringResource(R.string.cards_report_and_block), color =
                        MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { reporting = null }) {
                    Text(text = stringResource(R.string.cards_cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.cards_report_title))
            },
            text = {
                Text(text = stringResource(R.string.cards_report_message))
            },
        )
    }
}

/** One contact's card: name, my nickname for them, title, where they are, and its menu. */
@Composable
private fun CardRow(
    entry: CardEntry,
    nickname: String?,
    place: String?,
    onOpen: () -> Unit,
    onSaveToContacts: (existing: Boolean) -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit,
) {
    // CardRow draws one entry and performs no action itself: every menu choice is a callback into
    // CardsScreen.
    val profile = entry.profile
    // Per row; as rows are keyed by user id, an open menu stays with its contact.
    var menu by remember { mutableStateOf(false) }
    // Clip and background come first so the fill is rounded; the click sits before the padding, so
    // the padded margin is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(cardStock)
            .border(1.dp, Color(0x14000000), RoundedCornerShape(18.dp))
            .clickable(onClickLabel = stringResource(R.string.cards_open_card), onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar's seed is the user id, so its colour stays the same for a contact even if
        // their display name changes.
        AvatarView(profile.user.displayName, profile.avatarBase64, profile.user.id, LocalUserPalette.current, 48.dp)
        Spacer(Modifier.size(12.dp))
        // Weight 1 gives the text the width left between the 48dp avatar and the menu button.
        Column(Modifier.weight(1f)) {
            Text(profile.user.displayName, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            nickname?.let { Text(stringResource(R.string.cards_nickname_quoted, it), style = MaterialTheme.typography.bodySmall) }
            profile.card?.headline?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            place?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Marks cards still waiting for the other person to share back.
            if (entry.awaitingApproval) Text(stringResource(R.string.cards_waiting_share_back), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.cards_open_card)) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Label-and-action pairs; each item closes the menu before it runs its action, and
                // the two contact options differ only in the existing flag.
                listOf(
                    R.string.cards_create_new_contact to { onSaveToContacts(false) },
                    R.string.cards_add_to_existing_contact to { onSaveToContacts(true) },
                    R.string.cards_delete_card to onDelete,
                    R.string.cards_block_contact to onBlock,
                    R.string.cards_report_and_block to onReport,
                ).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menu = false; action() })
                }
            }
        }
    }
}

// «Открыть запросы» — ссылка на метод ViewModel.
internal fun openInvitesAction(viewModel: RootViewModel): () -> Unit = viewModel::openInvitesScreen

// Список анкет, ожидающих подтверждения: «Подтвердить» и «Отклонить» уходят во ViewModel.
internal fun LazyListScope.pendingApprovalItems(pending: List<UserProfile>, viewModel: RootViewModel) {
    // No key is given, so rows are tracked by position. Each tile's callbacks capture that
    // profile's user id, not its index.
    items(pending) { profile ->
        PendingApprovalTile(
            profile,
            onApprove = { viewModel.approveRequest(profile.user.id) },
            onDecline = { viewModel.declineRequest(profile.user.id) },
        )
    }
}

/**
 * Анкета, ожидающая подтверждения знакомства, с кнопками «Подтвердить / Отклонить».
 */
@Composable
fun PendingApprovalTile(
    profile: UserProfile,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read from the composition local; its default outlines in ink.
    val palette = LocalUserPalette.current
    // Clip comes before background so the fill follows the 18dp corners. The border reuses the
    // same shape, and padding comes last so content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, Color(0x14000000), RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name is passed as both label and seed, so profiles sharing a name get the same
            // seed.
            AvatarView(
                name = profile.user.displayName,
                imageBase64 = profile.avatarBase64,
                seed = profile.user.displayName,
                palette = palette,
                size = 44.dp,
            )
            Spacer(Modifier.size(10.dp))
            // Weight 1 gives this column the width left after the 44dp avatar and 10dp gap, so
            // long names wrap to two lines and then ellipsize.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only name shows the default profile title, while the
                // avatar above still receives the raw name.
                Text(
                    profile.user.displayName.ifBlank { stringResource(R.string.chat_unknown_contact) },
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.cards_share_town_prompt),
                    style = TextStyle(fontSize = 12.sp, lineHeight = 15.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Both buttons take weight 1, so they split the row equally after the 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Approve sends this profile's user id to approveRequest through the callback built in
            // pendingApprovalItems.
            Button(
                onClick = onApprove,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    stringResource(R.string.cards_share_back),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            // The decline outline uses the same 0.22-alpha palette tint as the avatar ring.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, palette.secondary.copy(alpha = 0.22f)),
            ) {
                Text(
                    stringResource(R.string.cards_decline),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The city (or else the region) at a shared location; null when the geocoder knows none. */
@Suppress("DEPRECATION")
private fun cityAt(context: Context, at: LocationSnapshot): String? = runCatching {
    // Asks for at most one result in the default locale. A null or empty result gives null, and
    // any exception thrown by the lookup, for instance with no geocoding service, becomes null
    // through runCatching. The caller runs this on Dispatchers.IO because the call blocks.
    Geocoder(context, Locale.getDefault()).getFromLocation(at.latitude, at.longitude, 1)?.firstOrNull()
}.getOrNull()?.let { it.locality ?: it.adminArea }

/**
 * Location.distanceBetween writes the distance in metres into element 0; a one-element array is
 * enough because no bearings are read.
 */
private fun distanceTo(from: Location, to: LocationSnapshot): Float =
    FloatArray(1).also { Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, it) }[0]

/**
 * Hands the card to the phone's contacts app, as a new contact or added to one the user picks.
 * The website has no field of its own there, so it goes into the note.
 */
private fun Context.saveToContacts(profile: UserProfile, existing: Boolean) {
    // A profile may have no card; then only the name and the account email are passed.
    val card = profile.card
    // Existing uses ACTION_INSERT_OR_EDIT on the contact item type so the user picks a contact to
    // add to; otherwise the insert action on raw contacts starts a new one.
    val intent = if (existing) Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
    else Intent(Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
    // The card's email wins unless it is null or blank; for example a card email of "" falls back
    // to profile.user.email.
    intent.putExtra(Insert.NAME, profile.user.displayName)
        .putExtra(Insert.EMAIL, card?.email?.ifBlank { null } ?: profile.user.email)
    if (card != null) {
        intent.putExtra(Insert.PHONE, card.phone)
            .putExtra(Insert.COMPANY, card.company)
            .putExtra(Insert.JOB_TITLE, card.jobTitle)
            .putExtra(Insert.POSTAL, card.address)
        // The website goes into the note only when it is non-blank, wrapped by the note string
        // resource.
        if (card.website.isNotBlank()) intent.putExtra(Insert.NOTES, getString(R.string.cards_contact_note_website, card.website))
    }
    // With no app to handle the intent, a short toast is shown instead of letting the exception
    // escape.
    try { startActivity(intent) } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.cards_no_contacts_app), Toast.LENGTH_SHORT).show()
    }
}
