/*
 * Draws the open chat full screen, or nothing when no chat target is open. Messages are sorted and
 * split into day-labelled rows for a LazyColumn that jumps to the newest row. The bottom bar sends
 * text, edits, stickers, gallery or camera photos and voice notes, and each send consumes the
 * pending reply. A long press opens an action sheet whose choices set nullable state values; those
 * values then show the reply or edit banner, the forward and report dialogs, or the image viewer.
 * Photos are fetched through viewModel.chatImageBytes and decoded off the main thread, and a saved
 * photo is written to the shared Pictures collection.
 */
package app.gartevia.android.ui.chat

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.gartevia.android.R
import app.gartevia.android.data.social.MessageCreatedAtComparator
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.GroupMember
import app.gartevia.android.model.ImageRef
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.ui.components.AvatarCircle
import app.gartevia.android.ui.root.CardEntry
import app.gartevia.android.ui.root.RootViewModel
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sticker sheet's choices, sent as big emoji. */
private val STICKERS = listOf(
    "😀", "😂", "🥰", "😎", "🤔", "😭", "😴", "🤗", "👍", "👏", "🙏", "💪",
    "🎉", "❤️", "🔥", "💯", "🌹", "☕", "🍻", "🐶", "🐱", "🌞", "🌈", "✈️",
)

/** The quick reactions of the message sheet. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** The open thread, drawn full screen instead of the tabs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatThreadScreen(viewModel: RootViewModel) {
    // The early return comes before any remembered state, so without an open target nothing of the
    // thread is composed.
    val target = viewModel.openChatTarget ?: return
    val isGroup = target is ChatTarget.Group
    val messages by viewModel.openChatMessages.collectAsState()
    val openProfile by viewModel.openChatProfile.collectAsState()
    val openGroup by viewModel.openChatGroup.collectAsState()
    // Kept as a State object rather than delegated, so ChatThreadItem receives it whole and nameOf
    // reads .value at call time.
    val profiles = viewModel.profiles.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val me by viewModel.currentUser.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Held as MutableState objects instead of delegates so they can be handed to ChatThreadItem.
    val actionsForMessage = remember { mutableStateOf<Message?>(null) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    // Keyed on the target: opening another chat starts with an empty draft and no reply or edit in
    // progress.
    var draft by remember(target) { mutableStateOf("") }
    var replyingTo by remember(target) { mutableStateOf<ReplyRef?>(null) }
    var editing by remember(target) { mutableStateOf<Message?>(null) }
    // These are not keyed on the target, so they survive a change of chat within this composition.
    var forwarding by remember { mutableStateOf<Message?>(null) }
    var reporting by remember { mutableStateOf<Message?>(null) }
    var showGroupInfo by remember { mutableStateOf(false) }
    var showStickers by remember { mutableStateOf(false) }
    var showVoicePermission by remember { mutableStateOf(false) }

    // Back closes the thread instead of leaving the screen behind it.
    BackHandler { viewModel.closeChat() }

    val you = stringResource(R.string.chat_you)
    val member = stringResource(R.string.chat_member)
    // My id gives the localized "you", a known profile its display name, and anyone else the
    // generic member label.
    fun nameOf(userId: String): String =
        if (userId == me?.id) you else profiles.value[userId]?.user?.displayName ?: member
    fun toast(res: Int) = Toast.makeText(context, res, Toast.LENGTH_SHORT).show()

    // send either replaces the text of the message being edited or sends a new one with the
    // current reply.
    fun send() {
        val text = draft.trim()
        // A blank draft is never sent.
        if (text.isEmpty()) return
        val edited = editing
        if (edited != null) {
            viewModel.editChatMessage(edited.id, text)
        } else {
            // A failed send gives the text back to an empty field, so it is not lost.
            viewModel.sendChatText(text, replyingTo, onFailed = { if (draft.isEmpty()) draft = text })
        }
        // The compose state is cleared right after handing off, before any result; a later
        // onFailed may refill the draft only if it is still empty. For example, if "hi" fails
        // after the user has typed "ok", the draft stays "ok".
        draft = ""
        replyingTo = null
        editing = null
    }

    // The pending reply is attached to the photo and then dropped, like any other send.
    fun sendImage(bytes: ByteArray) {
        viewModel.sendChatImage(bytes, replyingTo)
        replyingTo = null
    }
    // A cancelled picker gives a null uri and nothing happens.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The bytes are read on IO; a null stream or any read error becomes null, and then no
            // photo is sent.
            withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }?.let(::sendImage)
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // The preview bitmap is compressed to JPEG at quality 90 and sent as bytes.
            sendImage(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        }
    }
    // The app declares CAMERA (for the QR scanner), so the camera app may be asked only once it is granted.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null)
    }

    val voicePlayer = rememberVoicePlaybackController()
    // A finished recording is sent with the pending reply, which is cleared at once; a failed send
    // shows a toast through the callback.
    val voiceState = rememberVoiceComposerState(
        onRecorded = { recording ->
            viewModel.sendChatVoice(recording.audio, recording.durationMs, recording.waveform, replyingTo) {
                toast(R.string.chat_voice_send_failed)
            }
            replyingTo = null
        },
        onTooShort = { toast(R.string.chat_voice_hold_to_record) },
        onFailed = { toast(R.string.chat_voice_record_failed) },
    )

    // Falls back to a generic title while the profile or group has not loaded.
    val title = when (target) {
        is ChatTarget.Direct -> openProfile?.user?.displayName ?: stringResource(R.string.chat_thread_fallback_title)
        is ChatTarget.Group -> openGroup?.name ?: stringResource(R.string.chat_group_fallback_name)
    }
    val today = stringResource(R.string.chat_day_today)
    val yesterday = stringResource(R.string.chat_day_yesterday)
    // Recomputed only when the messages or the two day labels change.
    val rows = remember(messages, today, yesterday) { threadRows(messages, today, yesterday) }
    val listState = rememberLazyListState()
    // Follows the newest message.
    LaunchedEffect(rows.size, rows.lastOrNull()) {
        // Keyed on the row count and the last row, so a new row at the end jumps the list, without
        // animation, to the bottom.
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = { viewModel.closeChat() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_back))
                    }
                },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Direct chats seed the avatar with the user id, groups with the group id
                        // and the group style.
                        when (target) {
                            is ChatTarget.Direct -> AvatarCircle(target.userId, title, size = 36.dp, avatarBase64 = openProfile?.avatarBase64)
                            is ChatTarget.Group -> AvatarCircle(target.groupId, title, size = 36.dp, isGroupChat = true)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(title, maxLines = 1)
                    }
                },
                actions = {
                    if (isGroup) {
                        IconButton(onClick = { showGroupInfo = true }) {
                            Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.chat_group_info))
                        }
                    }
                },
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .navigationBarsPadding()
                    .imePadding(),
            ) {
                // The reply banner names the quoted sender through nameOf; cancelling drops only
                // the reply.
                replyingTo?.let { reply ->
                    ComposeBanner(
                        label = stringResource(R.string.chat_replying_to, nameOf(reply.senderId)),
                        preview = reply.preview,
                        onCancel = { replyingTo = null },
                        cancelIcon = CancelReplyIcon,
                    )
                }
                // Cancelling an edit also empties the draft, which the sheet's Edit action had
                // filled with the old text.
                editing?.let { message ->
                    ComposeBanner(
                        label = stringResource(R.string.chat_editing_message),
                        preview = message.content.localizedPreview(context),
                        onCancel = { editing = null; draft = "" },
                        cancelIcon = { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.chat_cancel)) },
                    )
                }
                Row(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // While recording, the indicator takes the place of the pickers and the text
                    // field.
                    if (voiceState.isRecording) {
                        VoiceRecordingIndicator(voiceState, Modifier.weight(1f))
                    } else {
                        IconButton(onClick = { showStickers = !showStickers }, content = StickerIcon)
                        IconButton(
                            onClick = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            content = GalleryIcon,
                        )
                        // The permission is checked on every tap; with it granted the camera opens
                        // at once, otherwise the grant callback above opens it.
                        IconButton(onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                camera.launch(null)
                            } else {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        }, content = CameraIcon)
                        // Key events pass through ComposeBarEnterKeyHandler, which receives
                        // viewModel.returnToSend, the current draft and send.
                        TextField(
                            value = draft,
                            onValueChange = { draft = it },
                            placeholder = MessagePlaceholderText,
                            maxLines = 5,
                            shape = RoundedCornerShape(20.dp),
                            modifier = Modifier
                                .weight(1f)
                                .onPreviewKeyEvent(ComposeBarEnterKeyHandler(viewModel.returnToSend, draft, ::send)),
                        )
                    }
                    // The microphone holds the send button's place while there is nothing to send.
                    if (draft.isBlank() && editing == null) {
                        // The mic shows only for a blank draft with no edit in progress; an edit
                        // whose text was erased shows a disabled send button instead. Starting a
                        // recording hides the sticker grid.
                        VoiceMicButton(voiceState, onRecordingStarted = { showStickers = false }, onPermissionDenied = { showVoicePermission = true })
                    } else {
                        IconButton(onClick = ::send, enabled = draft.isNotBlank(), content = SendIcon)
                    }
                }
                if (showStickers) {
                    // Adaptive cells at least 52dp wide fill the row; the grid is capped at 220dp
                    // tall and scrolls beyond that.
                    LazyVerticalGrid(GridCells.Adaptive(52.dp), Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
                        // A sticker is sent with the pending reply, then the reply is cleared and
                        // the grid closed.
                        stickerPickerItems(STICKERS) { sticker ->
                            viewModel.sendChatSticker(sticker, replyingTo)
                            replyingTo = null
                            showStickers = false
                        }
                    }
                }
            }
        },
    ) { padding ->
        if (rows.isEmpty()) {
            // Shown when there are no messages, so there are no day rows either.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.chat_no_messages_yet), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The item content is built once per composition from the rows and the shared state
            // holders.
            val item = ChatThreadItem(rows, isGroup, viewModel, voicePlayer, profiles, actionsForMessage, viewingImage)
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding)) {
                // Messages are keyed by id and separators by their label; each calendar day adds
                // only one separator, and distinct days get distinct labels.
                items(
                    count = rows.size,
                    key = ItemKey({ (it as ThreadRow).message?.id ?: "day-${it.daySeparator}" }, rows),
                    contentType = ChatThreadItemContentType(NullContentType, rows),
                ) { index -> item(this, index) }
            }
        }
    }

    actionsForMessage.value?.let { message ->
        val close = { actionsForMessage.value = null }
        ModalBottomSheet(onDismissRequest = close) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // The first reaction marked as mine; it is highlighted, and tapping it removes it.
                val myReaction = message.reactions.firstOrNull { it.isMine }?.emoji
                QUICK_REACTIONS.forEach { emoji ->
                    Text(
                        emoji,
                        fontSize = 28.sp,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (emoji == myReaction) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                            .clickable {
                                // A second tap on my reaction takes it back.
                                if (emoji == myReaction) viewModel.unreactToMessage(message.id) else viewModel.reactToMessage(message.id, emoji)
                                // Any reaction tap also closes the sheet.
                                close()
                            }
                            .padding(8.dp),
                    )
                }
            }
            val sheetButton = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            // Reply stores the message's id, sender and a localized preview, and cancels any edit,
            // so reply and edit are not both active after this tap.
            TextButton(onClick = {
                replyingTo = ReplyRef(message.id, message.senderId, message.content.localizedPreview(context))
                editing = null
                close()
            }, modifier = sheetButton, content = ReplyButtonText)
            // Unavailable content cannot be forwarded.
            if (message.content != MessageContent.Unavailable) {
                TextButton(onClick = { forwarding = message; close() }, modifier = sheetButton, content = ForwardButtonText)
            }
            val text = message.content as? MessageContent.Text
            // Only my own text messages can be edited: the draft takes the old body and any reply
            // is dropped.
            if (message.isMine && text != null) {
                TextButton(onClick = {
                    editing = message
                    replyingTo = null
                    draft = text.body
                    close()
                }, modifier = sheetButton, content = EditButtonText)
            }
            // Unsend is offered only for my messages, delete-for-me for every message, and report
            // only for other people's.
            if (message.isMine) {
                TextButton(onClick = { viewModel.unsendChatMessage(message.id); close() }, modifier = sheetButton, content = UnsendButtonText)
            }
            TextButton(onClick = { viewModel.deleteChatMessageForMe(message.id); close() }, modifier = sheetButton, content = DeleteForMeButtonText)
            if (!message.isMine) {
                TextButton(onClick = { reporting = message; close() }, modifier = sheetButton, content = ReportAndBlockSheetButtonText)
            }
            TextButton(onClick = close, modifier = sheetButton, content = CancelSheetButtonText)
        }
    }

    // The current chat is left out of the forward destinations.
    forwarding?.let { message ->
        val others = conversations.filter { it.target != target }
        val contact = stringResource(R.string.chat_contact)
        val groupFallback = stringResource(R.string.chat_group_fallback_name)
        AlertDialog(
            onDismissRequest = { forwarding = null },
            confirmButton = { TextButton(onClick = { forwarding = null }, content = CancelDialogButtonText) },
            title = { Text(stringResource(R.string.chat_forward_to)) },
            text = {
                if (others.isEmpty()) {
                    Text(stringResource(R.string.chat_no_other_chats))
                } else {
                    // Picking a destination forwards the message and closes the dialog; the list
                    // is keyed by each conversation's id.
                    val item = ForwardMessageItem(others, profiles.value, contact, groups, groupFallback) { destination ->
                        viewModel.forwardChatMessage(message, destination)
                        forwarding = null
                    }
                    LazyColumn {
                        items(
                            count = others.size,
                            key = ForwardMessageItemKey({ it.id }, others),
                            contentType = ForwardMessageItemContentType(ForwardMessageItemNoContentType, others),
                        ) { index -> item(this, index) }
                    }
                }
            },
        )
    }

    // The dialog state is cleared before the report call; the sender's display name is passed when
    // their profile is known, else null.
    reporting?.let { message ->
        AlertDialog(
            onDismissRequest = { reporting = null },
            confirmButton = {
                TextButton(onClick = {
                    reporting = null
                    viewModel.reportChatMessage(message, profiles.value[message.senderId]?.user?.displayName)
                }, content = ReportAndBlockButtonText)
            },
            dismissButton = { TextButton(onClick = { reporting = null }, content = CancelButtonText) },
            title = ReportTitle,
            text = ReportMessage,
        )
    }

    // The viewer finds the image by path among the current messages. If that message is gone, for
    // example after an unsend, the state is reset and nothing is shown.
    viewingImage.value?.let { path ->
        val ref = messages.firstNotNullOfOrNull { (it.content as? MessageContent.Image)?.ref?.takeIf { ref -> ref.path == path } }
        if (ref == null) {
            viewingImage.value = null
        } else {
            ImageViewer(ref, viewModel, onClose = { viewingImage.value = null })
        }
    }

    // The target check also smart-casts it, so the group id can be read.
    if (showGroupInfo && target is ChatTarget.Group) {
        GroupInfoSheet(viewModel, target.groupId, ::nameOf, onClose = { showGroupInfo = false })
    }

    if (showVoicePermission) {
        VoicePermissionDialog(onDismiss = { showVoicePermission = false })
    }
}

/** The messages oldest first, with a day label before each new calendar day. */
private fun threadRows(messages: List<Message>, today: String, yesterday: String): List<ThreadRow> {
    // Days are worked out in the device's zone against today's date at the moment the rows are
    // built.
    val zone = ZoneId.systemDefault()
    val now = LocalDate.now(zone)
    var day: LocalDate? = null
    return buildList {
        // Sorted with MessageCreatedAtComparator, whatever order the flow delivers.
        for (message in messages.sortedWith(MessageCreatedAtComparator())) {
            val date = Instant.ofEpochMilli(message.createdAt).atZone(zone).toLocalDate()
            // A separator goes before the first message of each new day; an empty list yields no
            // rows.
            if (date != day) {
                day = date
                // For example, a message at 23:50 yesterday and one at 00:10 today give the rows
                // yesterday, message, today, message; older days use the locale's medium date
                // format.
                val label = when (date) {
                    now -> today
                    now.minusDays(1) -> yesterday
                    else -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                }
                add(ThreadRow(daySeparator = label))
            }
            add(ThreadRow(message = message))
        }
    }
}

/** A centred small label between the days of a thread. */
@Composable
internal fun DaySeparator(label: String) {
    // The label is a pill: a surface-variant CircleShape background behind small text, centred in
    // a full-width row.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                .padding(horizontal = 10.dp, vertical = 2.dp),
        )
    }
}

/** One message: its bubble (mine on the right in my palette), the quoted reply, and the reactions. */
@Composable
internal fun MessageBubble(
    message: Message,
    senderName: String?,
    showStatus: Boolean,
    accentPalette: ChatAccentPalette,
    onActions: () -> Unit,
    onOpenImage: (String) -> Unit,
    voicePlayer: VoicePlaybackController,
    viewModel: RootViewModel,
) {
    val context = LocalContext.current
    val mine = message.isMine
    val content = message.content
    // Mine uses the palette's ink on its bubble colour; others use the theme's surface variant
    // colours.
    val ink = if (mine) accentPalette.inkColor else MaterialTheme.colorScheme.onSurfaceVariant
    // A sticker stands without a bubble.
    val bubble = when {
        content is MessageContent.Sticker -> Color.Transparent
        mine -> accentPalette.bubbleColor
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // The full-width outer column pushes my messages to the right edge and others to the left.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // Only drawn when the caller passes a sender name.
        senderName?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 12.dp))
        }
        // Bubbles are at most 280dp wide. A tap opens the viewer only for images; a long press
        // opens the action sheet for any message.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(bubble)
                .combinedClickable(
                    onClick = { if (content is MessageContent.Image) onOpenImage(content.ref.path) },
                    onLongClick = onActions,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The quoted sender is named as nameOf does it: "you", then their profile name, then
            // the member label.
            message.replyTo?.let { reply ->
                val myId = viewModel.currentUser.value?.id
                val replySender = if (reply.senderId == myId) {
                    stringResource(R.string.chat_you)
                } else {
                    viewModel.profiles.value[reply.senderId]?.user?.displayName ?: stringResource(R.string.chat_member)
                }
                Column(
                    Modifier
                        .padding(bottom = 4.dp)
                        .background(ink.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(replySender, color = ink, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    Text(reply.preview, color = ink, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
            }
            when (content) {
                is MessageContent.Text -> Text(content.body, color = ink)
                is MessageContent.Sticker -> Text(content.emoji, fontSize = 56.sp)
                is MessageContent.Image -> {
                    // Width over height when both are positive, otherwise square; then clamped to
                    // 0.5 to 2. For example 4000 by 1000 gives 4, clamped to 2, so a 220dp-wide
                    // thumbnail is 110dp tall.
                    val ratio = if (content.ref.width > 0 && content.ref.height > 0) content.ref.width.toFloat() / content.ref.height else 1f
                    ChatImage(content.ref, thumbnail = true, viewModel, Modifier.width(220.dp).aspectRatio(ratio.coerceIn(0.5f, 2f)).clip(RoundedCornerShape(10.dp)))
                }
                is MessageContent.Voice -> VoiceBubbleContent(content.ref, ink, voicePlayer, viewModel)
                // A placeholder for content that cannot be shown.
                MessageContent.Unavailable -> Text(stringResource(R.string.chat_message_unavailable), color = ink, fontStyle = FontStyle.Italic)
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // Time only, in the device's time format.
                val time = DateUtils.formatDateTime(context, message.createdAt, DateUtils.FORMAT_SHOW_TIME)
                // An edited message shows the edited label before its time.
                val meta = if (message.editedAt != null) "${stringResource(R.string.chat_edited_suffix)} · $time" else time
                // A sticker has no bubble, so its time uses the theme colour rather than faded
                // bubble ink.
                val metaColor = if (content is MessageContent.Sticker) MaterialTheme.colorScheme.onSurfaceVariant else ink.copy(alpha = 0.7f)
                Text(meta, color = metaColor, style = MaterialTheme.typography.labelSmall)
                // Sent, or read once the other side has opened it.
                if (showStatus && mine) {
                    // Status ticks show only when asked for and only on my messages: one tick when
                    // sent, two once readAt is set.
                    Icon(
                        if (message.readAt != null) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = null,
                        tint = metaColor,
                        modifier = Modifier.padding(start = 4.dp).size(14.dp),
                    )
                }
            }
        }
        if (message.reactions.isNotEmpty()) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // groupBy keeps the order of first appearance; for example two thumbs-up, one of
                // them mine, show "👍 2" highlighted and tappable, while other people's reactions
                // stay disabled.
                message.reactions.groupBy { it.emoji }.forEach { (emoji, reactions) ->
                    val minePresent = reactions.any { it.isMine }
                    Surface(
                        shape = CircleShape,
                        color = if (minePresent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        // Tapping my own reaction takes it back.
                        onClick = { if (minePresent) viewModel.unreactToMessage(message.id) },
                        enabled = minePresent,
                    ) {
                        Text(
                            if (reactions.size > 1) "$emoji ${reactions.size}" else emoji,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/** A photo of the open thread, its thumbnail or the full image, decoded once loaded. */
@Composable
private fun ChatImage(ref: ImageRef, thumbnail: Boolean, viewModel: RootViewModel, modifier: Modifier) {
    // Reloads whenever the ref or the thumbnail flag changes; the value stays null while loading
    // or when the bytes fail to load or decode.
    val bitmap by produceState<ImageBitmap?>(null, ref, thumbnail) {
        value = viewModel.chatImageBytes(ref, thumbnail)?.let { bytes ->
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    val description = stringResource(R.string.chat_photo)
    // Until a bitmap exists, a grey box of the same size carries the photo description.
    bitmap?.let { Image(it, description, modifier, contentScale = ContentScale.Fit) }
        ?: Box(modifier.background(Color.Gray.copy(alpha = 0.3f)).semantics { contentDescription = description })
}

/** The full-screen photo on black, with close and save. */
@Composable
private fun ImageViewer(ref: ImageRef, viewModel: RootViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Turning off the platform default width lets the dialog cover the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            ChatImage(ref, thumbnail = false, viewModel, Modifier.fillMaxSize())
            Row(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                IconButton(onClick = {
                    // The toast needs the main thread, whichever thread the loading resumes on.
                    scope.launch(Dispatchers.Main) {
                        // Fetches the full image again; saved is true only when bytes arrived and
                        // the write succeeded.
                        val saved = viewModel.chatImageBytes(ref, thumbnail = false)?.let { saveToPhotos(context, it) } == true
                        Toast.makeText(
                            context,
                            if (saved) R.string.chat_saved_to_photos else R.string.chat_could_not_save_photo,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }, content = DownloadIcon)
                IconButton(onClick = onClose, content = CloseIcon)
            }
        }
    }
}

/** Writes a photo into the shared Pictures collection. */
private suspend fun saveToPhotos(context: Context, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val values = ContentValues().apply {
            // The file name is unique per millisecond, and the MIME type is always JPEG.
            put(MediaStore.Images.Media.DISPLAY_NAME, "GarteVia_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from Android Q, so older versions leave the location to
            // the media store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // A null uri or a null stream throws inside runCatching, so the function returns false
        // rather than crashing.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }.isSuccess
}

/** The strip above the compose bar while replying or editing. */
@Composable
private fun ComposeBanner(label: String, preview: String, onCancel: () -> Unit, cancelIcon: @Composable () -> Unit) {
    // The text column takes the width left after the cancel button; the preview is cut to one
    // line.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(preview, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        IconButton(onClick = onCancel, content = cancelIcon)
    }
}

/** The group's members with their roles; admins remove, anyone adds from their cards or leaves. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupInfoSheet(viewModel: RootViewModel, groupId: String, nameOf: (String) -> String, onClose: () -> Unit) {
    val cardEntries by viewModel.cardEntries.collectAsState()
    val profiles by viewModel.profiles.collectAsState()
    val myId = viewModel.currentUser.collectAsState().value?.id
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    var adding by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    LaunchedEffect(groupId) { members = viewModel.groupMemberRoles(groupId) }
    val iAmAdmin = members.any { it.userId == myId && it.isAdmin }

    ModalBottomSheet(onDismissRequest = onClose) {
        Text(stringResource(R.string.chat_members), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
        // Remove shows only to admins and never on my own row. A removal also drops the member
        // from the local list without reloading.
        members.forEach { m ->
            ListItem(
                headlineContent = { Text(nameOf(m.userId)) },
                leadingContent = { AvatarCircle(m.userId, nameOf(m.userId), size = 36.dp, avatarBase64 = profiles[m.userId]?.avatarBase64) },
                supportingContent = if (m.isAdmin) AdminLabel else null,
                trailingContent = if (iAmAdmin && m.userId != myId) {
                    {
                        TextButton(onClick = {
                            viewModel.removeGroupMember(groupId, m.userId)
                            members = members - m
                        }, content = RemoveButtonText)
                    }
                } else {
                    null
                },
            )
        }
        val sheetButton = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
        TextButton(onClick = { adding = true }, modifier = sheetButton, content = AddMembersButtonText)
        TextButton(onClick = { confirmLeave = true }, modifier = sheetButton, content = LeaveGroupButtonText)
        TextButton(onClick = onClose, modifier = sheetButton, content = CloseButtonText)
    }

    if (adding) {
        // Candidates are my cards whose user is not already a member.
        val candidates = cardEntries.filter { entry -> members.none { it.userId == entry.profile.user.id } }
        // Remembered inside the adding branch, so the selection starts empty each time the dialog
        // opens.
        val selected = remember { mutableStateOf(setOf<String>()) }
        // Adding appends the chosen ids locally with the "member" role; the button stays disabled
        // until something is selected.
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.addGroupMembers(groupId, selected.value.toList())
                    members = members + selected.value.map { GroupMember(it, "member") }
                    adding = false
                }, enabled = selected.value.isNotEmpty(), content = AddButtonText)
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = CancelOptionButtonText) },
            title = { Text(stringResource(R.string.chat_add_members)) },
            text = {
                if (candidates.isEmpty()) {
                    Text(stringResource(R.string.chat_everyone_already_in_group))
                } else {
                    val item = NewGroupItemContent(candidates, selected)
                    LazyColumn {
                        items(
                            count = candidates.size,
                            key = ItemKey({ (it as CardEntry).profile.user.id }, candidates),
                            contentType = ItemContentType(NullContentType, candidates),
                        ) { index -> item(this, index) }
                    }
                }
            },
        )
    }

    if (confirmLeave) {
        // Confirming closes the dialog and then leaves through leaveOpenGroup.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = { confirmLeave = false; viewModel.leaveOpenGroup() }, content = LeaveGroupButtonText) },
            dismissButton = { TextButton(onClick = { confirmLeave = false }, content = CancelConfirmButtonText) },
            title = { Text(stringResource(R.string.chat_leave_group)) },
        )
    }
}
