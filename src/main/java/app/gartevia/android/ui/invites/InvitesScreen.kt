/*
 * Builds the invites screen: it shares the user's own invite as a link, QR code or card image, and
 * it receives other people's codes by typing or scanning. InvitesScreen collects invites and
 * profile from RootViewModel flows. It treats the newest non-expired invite as current and asks
 * the view model for a new one when none is current. Scanned codes wait in a confirmation dialog
 * before acceptInviteCode, while typed codes go straight to it. shareCardImage draws a card bitmap
 * and hands it to shareImage, which writes a PNG to the cache and opens the system share sheet
 * through FileProvider.
 */
package app.gartevia.android.ui.invites

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.gartevia.android.deeplink.InviteLink
import app.gartevia.android.model.Invite
import app.gartevia.android.ui.components.FloatingCircleButton
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.theme.cardStock
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import app.gartevia.android.R

/**
 * Invites screen: share your invite link, show its QR and expiry, accept
 * someone else's code, and manage the invites you have sent. A new invite is
 * created whenever there is no active one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitesScreen(viewModel: RootViewModel, onClose: () -> Unit) {
    // The context is captured here so click handlers can start share activities and reach the
    // cache directory after composition.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Each emission of myInvites recomposes the screen, which recomputes the current invite below.
    // Expiry is therefore only re-checked when a recomposition happens.
    val invites by viewModel.myInvites.collectAsState()
    val profile by viewModel.currentProfile.collectAsState()

    // Expiry used when a new invite is created.
    var selectedDuration by remember { mutableStateOf(LinkDuration.ONE_DAY) }
    // The current invite = the newest non-expired one.
    val invite = invites.filter { !it.isExpired() }.maxByOrNull { it.createdAt }
    // Only for receiving (someone else's code).
    var code by remember { mutableStateOf("") }
    // While scanning is true the whole screen is replaced by ScanScreen. Scanned holds a returned
    // code until the user confirms or dismisses the dialog at the end.
    var scanning by remember { mutableStateOf(false) }
    var scanned by remember { mutableStateOf<String?>(null) }
    // Controls whether the expiry dropdown is expanded.
    var showDuration by remember { mutableStateOf(false) }

    // Create an invite whenever there is no active one.
    LaunchedEffect(invite == null, selectedDuration) {
        // The effect restarts when the current invite appears or disappears, or when the duration
        // changes, but it creates an invite only while none is current. A duration with millis d
        // picked at time t expires at t + d. A null millis means no expiry and is stored as
        // Long.MAX_VALUE.
        if (invite == null) viewModel.createInvite(selectedDuration.millis?.let { System.currentTimeMillis() + it } ?: Long.MAX_VALUE)
    }

    // The return skips the Scaffold and the dialog entirely. Clearing scanning in onCode brings
    // the screen back with the scanned dialog showing.
    if (scanning) {
        ScanScreen(onCode = { scanning = false; scanned = it }, onClose = { scanning = false })
        return
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { FloatingCircleButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.invites_close), onClose, Modifier.padding(start = 8.dp)) }) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 1) Title
            Text(stringResource(R.string.invites_my_card), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))

            // 2) Send an invite (generic share → system picker)
            Button(onClick = { invite?.let { shareInvite(context, it.id) } }, Modifier.fillMaxWidth(), enabled = invite != null) {
                Icon(Icons.Filled.Share, contentDescription = null)
                Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.invites_share_my_card))
            }

            Spacer(Modifier.height(16.dp))

            // 3) Your QR
            if (invite != null) {
                // The QR bitmap is remembered per invite id, so it is regenerated only when the
                // current invite changes, not on every recomposition.
                val qr = remember(invite.id) { QrCode.bitmap(InviteLink.url(invite.id)) }
                Surface(shape = RoundedCornerShape(16.dp), color = cardStock, shadowElevation = 1.dp) {
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = stringResource(R.string.invites_qr_description),
                        Modifier.fillMaxWidth(0.6f).aspectRatio(1f).padding(16.dp),
                    )
                }
                Text(stringResource(R.string.invites_anyone_can_scan), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                // Share the BUSINESS CARD (QR + info) as an image.
                OutlinedButton(onClick = { shareCardImage(context, qr, profile?.user?.displayName ?: "Business Town", profile?.card?.headline) }, Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Photo, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.invites_save_or_share_image))
                }

                // Expiration picker: choosing a different duration creates a new invite.
                Spacer(Modifier.height(8.dp))
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { showDuration = true }, Modifier.fillMaxWidth()) {
                        // selectedDuration lives only in this composition and starts at ONE_DAY
                        // each time the screen is entered.
                        Text(stringResource(R.string.invites_link_expires, stringResource(selectedDuration.label)))
                        Spacer(Modifier.width(8.dp)); Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                    }
                    DropdownMenu(expanded = showDuration, onDismissRequest = { showDuration = false }) {
                        LinkDuration.entries.forEach { d ->
                            DropdownMenuItem(
                                text = { Text(stringResource(d.label)) },
                                onClick = {
                                    showDuration = false
                                    if (d != selectedDuration) {
                                        selectedDuration = d
                                        val expiresAt = d.millis?.let { System.currentTimeMillis() + it } ?: Long.MAX_VALUE
                                        viewModel.createInvite(expiresAt)
                                    }
                                },
                            )
                        }
                    }
                }

                // Link + copy + delete.
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The URL is built from the same id the QR encodes, so the copied link and the
                    // QR point to the same invite.
                    val url = InviteLink.url(invite.id)
                    Text(url, Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                    IconButton(onClick = { clipboard.setText(AnnotatedString(url)) }) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.invites_copy_link))
                    }
                    // Deleting the current invite makes invite null, which restarts the effect
                    // above. The effect then creates a replacement with selectedDuration.
                    IconButton(onClick = { viewModel.deleteInvite(invite.id) }) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.invites_delete)) }
                }
            }

            Spacer(Modifier.height(24.dp))

            // 4) Scan someone else's card
            OutlinedButton(onClick = { scanning = true }, Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.invites_scan_a_card))
            }
            Text(stringResource(R.string.invites_scan_hint), Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(24.dp))

            // 5) Type in a link or code
            Text(stringResource(R.string.invites_got_a_link), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = code, onValueChange = { code = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.invites_paste_link)) })
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    val entered = code
                    scope.launch { viewModel.acceptInviteCode(entered) { accepted -> if (accepted) code = "" } }
                },
                Modifier.fillMaxWidth(),
                enabled = code.isNotBlank(),
            ) { Text(stringResource(R.string.invites_accept)) }

            // 6) Your sent invites — listed from newest; expired ones are labeled, not hidden.
            if (invites.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Text(stringResource(R.string.invites_sent_invites), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                SentInvitesList(sentInvites = invites, onDelete = { viewModel.deleteInvite(it) })
                // Deletes every invite, including the current one. The effect then creates a new
                // current invite.
                TextButton(onClick = { invites.forEach { viewModel.deleteInvite(it.id) } }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.invites_clear_all))
                }
            }
        }
    }

    // The dialog shows over the screen while a scanned code is pending. Confirming accepts it,
    // ignores the result and clears scanned immediately.
    scanned?.let { url ->
        AlertDialog(
            onDismissRequest = { scanned = null },
            confirmButton = { TextButton(onClick = { viewModel.acceptInviteCode(url) {}; scanned = null }) { Text(stringResource(R.string.invites_accept)) } },
            dismissButton = { TextButton(onClick = { scanned = null }) { Text(stringResource(R.string.invites_cancel)) } },
            title = { Text(stringResource(R.string.invites_card_exchange)) },
            text = { Text(stringResource(R.string.invites_add_card_confirm)) },
        )
    }
}

/**
 * Own-invites list shown under "Your sent invites": every invite is labeled
 * Active / Expired (nothing is hidden), newest first, each deletable. Rows show
 * the creation time as secondary text.
 */
@Composable
private fun SentInvitesList(
    sentInvites: List<Invite>,
    onDelete: (String) -> Unit,
) {
    // Newest first, regardless of active/expired state.
    val sorted = remember(sentInvites) { sentInvites.sortedByDescending { it.createdAt } }
    // The list is re-sorted only when a different sentInvites list arrives, thanks to the remember
    // key above.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        sorted.forEach { invite ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Expired rows are gray and active rows green; the pill background uses
                        // the same color at 15% alpha.
                        val statusColor = if (invite.isExpired()) Color.Gray else Color(0xFF34A853)
                        Surface(shape = CircleShape, color = statusColor.copy(alpha = 0.15f)) {
                            Text(
                                stringResource(if (invite.isExpired()) R.string.invites_status_expired else R.string.invites_status_active),
                                Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                color = statusColor,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // The creation time uses the default locale and time zone date-time
                        // format.
                        Text(
                            stringResource(R.string.invites_created, DateFormat.getDateTimeInstance().format(Date(invite.createdAt))),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    IconButton(onClick = { onDelete(invite.id) }) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.invites_delete))
                    }
                }
            }
        }
    }
}

/** Generic system share sheet. */
private fun shareInvite(context: Context, inviteId: String) {
    // Plain-text share whose body comes from InviteLink.shareMessage, with a subject line for apps
    // such as email.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, InviteLink.shareMessage(inviteId))
        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invites_share_subject))
    }
    // createChooser shows the picker on every share instead of reusing a default app.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.invites_share_chooser)))
}

/**
 * Renders the shareable BUSINESS CARD (name + headline + QR + footer) to a PNG,
 * saves it to cache, and shares it via FileProvider.
 */
private fun shareCardImage(context: Context, qr: Bitmap, name: String, headline: String?) {
    // The card is 1200 by 1500 pixels. With Align.CENTER, an x of w / 2f = 600 centers each text
    // line, and each y is a text baseline.
    val w = 1200; val h = 1500
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFFF4EFE2.toInt())
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF232328.toInt(); textAlign = Paint.Align.CENTER }
    ink.textSize = 72f; ink.isFakeBoldText = true
    // drawText draws a single line without wrapping, so a long name can run past the card edges.
    c.drawText(name, w / 2f, 150f, ink)
    ink.textSize = 38f; ink.isFakeBoldText = false
    // The headline baseline sits 70 pixels under the name and is drawn only when the headline is
    // non-blank.
    if (!headline.isNullOrBlank()) c.drawText(headline, w / 2f, 220f, ink)
    // A null source rect means the whole QR is scaled into the 900 by 900 square from (150,300) to
    // (1050,1200). That leaves 150 pixels of margin on each side.
    c.drawBitmap(qr, null, Rect(150, 300, 1050, 1200), ink)
    ink.textSize = 34f
    // The footer baseline is at 1310, 110 pixels below the bottom of the QR.
    c.drawText(context.getString(R.string.invites_card_image_footer), w / 2f, 1310f, ink)

    // The fixed file name means each card share overwrites the previous image in the cache.
    shareImage(context, bmp, "business-town-card.png", context.getString(R.string.invites_save_or_share_chooser))
}

/** Saves [image] as a PNG under the cache's "shared" folder and offers it through the system share sheet. */
internal fun shareImage(context: Context, image: Bitmap, fileName: String, chooserTitle: String) {
    // mkdirs creates the shared folder if it is missing; its result is not checked.
    val file = File(context.cacheDir, "shared").apply { mkdirs() }.let { File(it, fileName) }
    // PNG is lossless, so the quality argument of 100 has no effect. The use block closes the
    // stream even if compress throws.
    FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // getUriForFile throws IllegalArgumentException if no provider with this authority is
    // configured to cover the file's path.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser title comes from the caller, so the same helper serves different share actions.
    context.startActivity(Intent.createChooser(send, chooserTitle))
}
