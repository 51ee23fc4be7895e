/*
 * Shows one contact's card in a bottom sheet, together with the viewer's private settings for that
 * contact. CardDetailSheet reads nicknames and groups from RootViewModel state, keeps local copies
 * keyed to the contact's user id, and writes each edit straight back through the view model's
 * update methods. The location section measures the distance from the tracker's last location to
 * the contact's snapshot. Each contact detail becomes a DetailAction row that launches an intent
 * through openIntent, which shows a toast when no app can take it. formatDistance turns metres
 * into the kilometre figure shown in the distance line.
 */
package app.gartevia.android.ui.cards

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import app.gartevia.android.R
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.model.UserProfile
import app.gartevia.android.ui.components.AvatarCircle
import app.gartevia.android.ui.root.RootViewModel
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the sheet for one profile and calls onDismiss for the close button and for the sheet's
 * own dismiss request; onMessage is wired only to the message button. The opt-in is needed because
 * ModalBottomSheet is experimental in Material 3. locationNote and snapshot are independent, so
 * either, both or neither may be shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardDetailSheet(
    profile: UserProfile,
    viewModel: RootViewModel,
    locationNote: String?,
    snapshot: LocationSnapshot?,
    onMessage: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Used as the key for the remembered local state below, so opening the sheet for another
    // contact re-reads those values.
    val userId = profile.user.id
    val card = profile.card
    // Prefer the card's e-mail; fall back to the account e-mail when it is missing or blank.
    val email = card?.email?.ifBlank { null } ?: profile.user.email
    val nicknames by viewModel.contactNicknames.collectAsState()
    val groups by viewModel.cardGroups.collectAsState()
    // Keyed only on userId, so the draft is seeded once from the nickname map and later emissions
    // of nicknames do not overwrite text the user is typing.
    var nicknameDraft by remember(userId) { mutableStateOf(nicknames[userId] ?: "") }
    // Read once per contact; the group switches below refresh it after a membership change.
    var locationSharing by remember(userId) { mutableStateOf(viewModel.locationSharingAllowed(userId)) }
    // Also keyed on groups, so a new groups list (for example after createCardGroup) re-reads this
    // contact's memberships from the view model.
    var membershipGroupIds by remember(userId, groups) { mutableStateOf(viewModel.cardGroupIds(userId)) }
    var groupName by remember { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // verticalScroll comes before padding, so the padding lies inside the scrolling content
        // and scrolls with it.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 36.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.cards_detail_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cards_close)) }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(userId, profile.user.displayName, size = 72.dp, imageBase64 = profile.avatarBase64)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(profile.user.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    // The spacer and headline appear only when the card exists and has a headline.
                    card?.headline?.let { Spacer(Modifier.height(3.dp)); Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }

            Spacer(Modifier.height(20.dp))
            Button(onClick = onMessage, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.cards_message))
            }

            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.cards_your_nickname), style = MaterialTheme.typography.titleSmall)
            // Each keystroke updates the draft first, so the field shows it, then persists it at
            // once; there is no separate save step.
            OutlinedTextField(
                value = nicknameDraft,
                onValueChange = { nicknameDraft = it; viewModel.updateContactNickname(userId, it) },
                label = { Text(stringResource(R.string.cards_nickname_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.cards_private_groups), style = MaterialTheme.typography.titleSmall)
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.cards_share_town_with_contact), Modifier.weight(1f))
                // The local flag flips the switch immediately, and the view model call stores the
                // per-contact setting.
                Switch(checked = locationSharing, onCheckedChange = { locationSharing = it; viewModel.updateLocationSharingAllowed(userId, it) })
            }
            // One row per group, with a switch showing whether this contact belongs to it and a
            // caption telling whether the group can see the town.
            groups.forEach { group ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(group.name)
                        Text(stringResource(if (group.shareLocation) R.string.cards_group_can_see_town else R.string.cards_group_cannot_see_town), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(
                        checked = membershipGroupIds.contains(group.id),
                        onCheckedChange = { checked ->
                            membershipGroupIds = if (checked) membershipGroupIds + group.id else membershipGroupIds - group.id
                            viewModel.updateCardGroupMembership(group.id, userId, checked)
                            // Group membership can change whether the location is shared, so re-read it.
                            locationSharing = viewModel.locationSharingAllowed(userId)
                        }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = groupName, onValueChange = { groupName = it }, label = { Text(stringResource(R.string.cards_new_group)) }, singleLine = true, modifier = Modifier.weight(1f))
                // Disabled while the name is blank; the field is cleared after the group is
                // created.
                TextButton(onClick = { viewModel.createCardGroup(groupName); groupName = "" }, enabled = groupName.isNotBlank()) { Text(stringResource(R.string.cards_create)) }
            }

            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.cards_location), style = MaterialTheme.typography.titleSmall)
            // The note is shown whether or not a snapshot exists.
            if (locationNote != null) Text(locationNote, modifier = Modifier.padding(top = 8.dp))
            if (snapshot != null) {
                val myLocation = viewModel.locationTracker.lastLocation.value
                // The distance line needs the viewer's own last location; without it only the
                // last-seen time is shown.
                if (myLocation != null) {
                    // distanceBetween writes the distance in metres into results[0], so a
                    // one-element array is enough. For example, 2,345 m is shown as "2.3" inside
                    // the km string.
                    val distance = FloatArray(1).also { Location.distanceBetween(myLocation.latitude, myLocation.longitude, snapshot.latitude, snapshot.longitude, it) }[0]
                    Text(
                        stringResource(R.string.cards_about_distance_away, stringResource(R.string.cards_distance_km, formatDistance(distance))),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Date reads the snapshot timestamp as epoch milliseconds; it is formatted as a
                // medium date with a short time in the default locale.
                Text(
                    stringResource(R.string.cards_last_seen, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(snapshot.timestamp))),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Text(stringResource(R.string.cards_no_location_shared), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Spacer(Modifier.height(14.dp))
            HorizontalDivider()
            // Phone, website, address and WeChat rows each appear only when the card has a
            // non-blank value.
            card?.phone?.takeIf { it.isNotBlank() }?.let { number ->
                DetailAction(Icons.Default.Phone, number) {
                    // Uri.encode escapes characters such as spaces or '+', so the value cannot
                    // break the tel: URI. ACTION_DIAL only opens the dialer and does not place the
                    // call.
                    context.openIntent(Intent(Intent.ACTION_DIAL, "tel:${Uri.encode(number)}".toUri()))
                }
            }
            // This is the resolved email, so the row may come from the account address even when
            // the card has none.
            email.takeIf { it.isNotBlank() }?.let { address ->
                DetailAction(Icons.Default.Email, address) {
                    context.openIntent(Intent(Intent.ACTION_SENDTO, "mailto:${Uri.encode(address)}".toUri()))
                }
            }
            card?.website?.takeIf { it.isNotBlank() }?.let { site ->
                DetailAction(Icons.Default.Language, site) {
                    val url = if (site.startsWith("http://") || site.startsWith("https://")) site else "https://$site"
                    context.openIntent(Intent(Intent.ACTION_VIEW, url.toUri()))
                }
            }
            card?.address?.takeIf { it.isNotBlank() }?.let { address ->
                DetailAction(Icons.Default.LocationOn, address) {
                    // The 0,0 coordinates plus a q= query ask the maps app to search for the
                    // address text.
                    context.openIntent(Intent(Intent.ACTION_VIEW, "geo:0,0?q=${Uri.encode(address)}".toUri()))
                }
            }
            // WeChat has no intent here, so tapping copies the ID to the clipboard and confirms
            // with a toast.
            card?.wechat?.takeIf { it.isNotBlank() }?.let { wechat ->
                DetailAction(Icons.Default.ContentCopy, stringResource(R.string.cards_wechat_line, wechat)) {
                    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    manager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.cards_wechat_id), wechat))
                    Toast.makeText(context, context.getString(R.string.cards_wechat_id_copied), Toast.LENGTH_SHORT).show()
                }
            }
            // Shown when there is no card or the card reports itself empty; it can appear beneath
            // an email row taken from the account.
            if (card == null || card.isEmpty) {
                Row(Modifier.padding(vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Business, contentDescription = null)
                    Spacer(Modifier.width(14.dp)); Text(stringResource(R.string.cards_no_additional_details))
                }
            }
        }
    }
}

/**
 * Makes the whole row, including its padding, the tap target, and draws a divider after every row.
 */
@Composable
private fun DetailAction(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp)); Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    }
    HorizontalDivider()
}

/**
 * Any launch that has no handling app shows a short toast instead of crashing the sheet.
 */
private fun Context.openIntent(intent: Intent) {
    try { startActivity(intent) } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.cards_no_app_for_item), Toast.LENGTH_SHORT).show()
    }
}

/**
 * From 10 km up, kilometres are truncated to a whole number (19,999 m gives "19", 10,000 m gives
 * "10"). Below that, one decimal is shown using the default locale's separator (1,234 m gives
 * "1.2", or "1,2" in comma locales).
 */
internal fun formatDistance(meters: Float): String =
    if (meters >= 10_000) "${(meters / 1000).toInt()}" else String.format(Locale.getDefault(), "%.1f", meters / 1000)
