/*
 * Provides the Compose UI for recording and playing voice messages in chat. The mic button's
 * gesture drives a VoiceComposerState: it starts on press, records the leftward drag offset, and
 * finishes with send or cancel. The recording indicator reads that same state's elapsed time and
 * drag offset. Each bubble fetches its file through RootViewModel and plays it through one shared
 * VoicePlaybackController. A bubble shows progress only while the controller's currentPath equals
 * its own ref.path, and the controller pauses on ON_STOP and stops when it leaves composition.
 */
package app.gartevia.android.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.gartevia.android.R
import app.gartevia.android.data.social.VoiceFileResult
import app.gartevia.android.model.VoiceRef
import app.gartevia.android.model.formatVoiceDuration
import app.gartevia.android.ui.root.RootViewModel
import kotlinx.coroutines.launch

// Maximum / minimum recording length.
internal const val MAX_RECORDING_MS = 5 * 60 * 1000L
/**
 * Both limits are in milliseconds; the maximum works out to 5 * 60 * 1000 = 300,000 ms (five
 * minutes), and the minimum is one second.
 */
internal const val MIN_RECORDING_MS = 1000L

// Waveform amplitude sampling interval.
internal const val SAMPLE_INTERVAL_MS = 50L

/**
 * How far left the finger must move from its press point before the recording is cancelled; it is
 * converted to pixels once inside the pointerInput block.
 */
private val CANCEL_DRAG_DISTANCE = 100.dp

/**
 * The state is built once, with the application context, and keeps the first coroutine scope. The
 * three callbacks are reassigned on every recomposition, so the latest lambdas are the ones
 * invoked. Leaving composition discards any recording still in progress instead of sending it.
 */
@Composable
fun rememberVoiceComposerState(
    onRecorded: (VoiceRecording) -> Unit,
    onTooShort: () -> Unit,
    onFailed: () -> Unit,
): VoiceComposerState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { VoiceComposerState(context.applicationContext, scope) }
    state.onRecorded = onRecorded
    state.onTooShort = onTooShort
    state.onFailed = onFailed
    // Keyed on the state instance, so the effect is set up only once; finish(send = false) runs
    // only if a recording is still active at disposal.
    DisposableEffect(state) { onDispose { if (state.isRecording) state.finish(send = false) } }
    return state
}

// --- UI composables ---

/** 48 dp hold-to-record mic button with drag-to-cancel (slide-left gesture). */
@Composable
fun VoiceMicButton(
    state: VoiceComposerState,
    onRecordingStarted: () -> Unit,
    onPermissionDenied: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // A grant does not start recording, because the gesture that asked for the permission has
    // already returned. The toast tells the user to press and hold again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            Toast.makeText(context, R.string.chat_voice_hold_to_record, Toast.LENGTH_SHORT).show()
        } else {
            onPermissionDenied()
        }
    }
    // The pointerInput coroutine is keyed only on state, so it reads the started callback through
    // this holder to always call the newest lambda without restarting the gesture loop.
    val onStarted = rememberUpdatedState(onRecordingStarted)
    val description = stringResource(R.string.chat_voice_hold_to_record)

    Box(
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = description }
            .pointerInput(state) {
                val cancelDragPx = CANCEL_DRAG_DISTANCE.toPx()
                // awaitEachGesture runs voiceMicButtonGesture once per press and waits for all
                // pointers to lift before the next one begins.
                awaitEachGesture {
                    voiceMicButtonGesture(context, permLauncher, state, haptics, cancelDragPx, onStarted)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // While recording, the inner circle grows from 40 to 44 dp and fills with the error
        // colour, and the icon tint switches to onError for contrast.
        Box(
            modifier = Modifier
                .size(if (state.isRecording) 44.dp else 40.dp)
                .background(if (state.isRecording) MaterialTheme.colorScheme.error else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Mic,
                contentDescription = null,
                tint = if (state.isRecording) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Handles one press: it checks the permission, starts recording, then follows the original pointer
 * by id. Release sends the recording, and a far enough left drag cancels it. Once cancelled, the
 * loop ignores movement and only waits for release, so the same press cannot send.
 */
private suspend fun AwaitPointerEventScope.voiceMicButtonGesture(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    state: VoiceComposerState,
    haptics: HapticFeedback,
    cancelPx: Float,
    currentOnStarted: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // Consuming the down keeps other handlers from reacting to the press.
    down.consume()
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // The permission is checked on every press; without it the request is launched and this
    // gesture ends without recording.
    if (!hasPermission) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    if (!state.start()) return
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    currentOnStarted.value()
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from an event, tracking stops, and the check after the
        // loop discards any recording still running.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!state.isRecording) {
            if (!change.pressed) break
            continue
        }
        if (!change.pressed) {
            state.finish(send = true)
            break
        }
        val delta = change.position.x - down.position.x
        // Only leftward movement is stored: a delta of +30 px stores 0, while -40 px stores -40.
        state.dragOffsetPx = minOf(0f, delta)
        change.consume()
        // Dragging far enough to the left cancels; keep tracking until the pointer is released.
        if (delta < -cancelPx) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            state.finish(send = false)
        }
    }
    // Reached when the loop exits without finishing, such as when the pointer vanished; the
    // recording is then discarded, not sent.
    if (state.isRecording) {
        state.finish(send = false)
    }
}

/** Shown while recording: pulsing dot, elapsed time, cancel hint. */
@Composable
fun VoiceRecordingIndicator(
    state: VoiceComposerState,
    modifier: Modifier = Modifier,
) {
    // The dot's alpha animates from 1 to 0.2 over 600 ms and back, repeating for as long as the
    // indicator is shown.
    val infinite = rememberInfiniteTransition(label = "rec")
    val pulse by infinite.animateFloat(
        initialValue = 1f, targetValue = 0.2f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "recDot",
    )
    Row(
        modifier = modifier
            .height(48.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .graphicsLayer { alpha = pulse }
                .background(MaterialTheme.colorScheme.error, CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        // Subtracting the remainder truncates to whole seconds, so 3,750 ms displays as 3,000 ms.
        Text(formatVoiceDuration(state.elapsedMs - state.elapsedMs % 1000), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.weight(1f))
        // The hint moves half as far as the finger: a drag of -80 px shifts it -40 px.
        val cancelOffset = state.dragOffsetPx * 0.5f
        // Alpha fades with the drag and is clamped to 0.3..1: 0 px gives 1, -200 px gives 0.5, and
        // -400 px or further stays at 0.3.
        val cancelProgress = (state.dragOffsetPx / 400f + 1f).coerceIn(0.3f, 1f)
        Row(
            modifier = Modifier.graphicsLayer {
                alpha = cancelProgress
                translationX = cancelOffset
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.chat_voice_slide_to_cancel),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Alert for a denied microphone permission; offers to open Settings. */
@Composable
fun VoicePermissionDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The confirm button first dismisses the dialog, then opens this app's details screen in
    // system settings. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
    // an Activity.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }) { Text(stringResource(R.string.chat_voice_open_settings)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.chat_voice_permission_title)) },
        text = { Text(stringResource(R.string.chat_voice_permission_message)) },
    )
}

// --- Shared playback controller ---

@Composable
fun rememberVoicePlaybackController(): VoicePlaybackController {
    val scope = rememberCoroutineScope()
    val controller = remember { VoicePlaybackController(scope) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on controller and lifecycle owner; if the owner changes, the old observer is removed
    // and the controller stopped before re-registering. ON_STOP only pauses, so playback can be
    // resumed afterwards.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) controller.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            controller.stop()
        }
    }
    return controller
}

/** The play/pause button + waveform bar + elapsed/remaining label for a single voice message bubble. */
@Composable
fun VoiceBubbleContent(
    ref: VoiceRef,
    color: Color,
    player: VoicePlaybackController,
    viewModel: RootViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are keyed on ref.path, so a bubble reused for a different message starts with
    // loading and expired both false.
    val loading = remember(ref.path) { mutableStateOf(false) }
    val expired = remember(ref.path) { mutableStateOf(false) }

    // An expired message shows only the placeholder row and returns early, so no play button or
    // waveform is composed.
    if (expired.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.MicOff, contentDescription = null, tint = color.copy(alpha = 0.7f))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.chat_voice_expired), color = color.copy(alpha = 0.7f))
        }
        return
    }

    val isCurrent = player.currentPath == ref.path
    val isPlaying = isCurrent && player.isPlaying
    // The message's own duration wins; if it is 0, the player's duration is used while this bubble
    // is current, otherwise 0.
    val total = if (ref.durationMs > 0) ref.durationMs else if (isCurrent) player.durationMs else 0L
    val current = if (isCurrent) player.positionMs.coerceAtMost(total) else 0L
    // Example: position 1,500 of 6,000 ms gives progress 0.25; a total of 0 keeps progress at 0 to
    // avoid dividing by zero.
    val progress = if (isCurrent && total > 0) current.toFloat() / total.toFloat() else 0f
    // Resolved here because the click handler is not composable and cannot call stringResource.
    val playFailedMessage = stringResource(R.string.chat_voice_play_failed)

    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = color,
                    strokeWidth = 2.dp,
                )
            } else {
                // The current message toggles directly; any other message is fetched first and
                // then handed to the player.
                IconButton(onClick = {
                    if (isCurrent) {
                        player.togglePlayPause()
                    } else {
                        scope.launch {
                            voiceBubbleContentLoad(viewModel, ref, context, playFailedMessage, loading, player, expired)
                        }
                    }
                }) {
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) {
                            stringResource(R.string.chat_voice_pause)
                        } else {
                            stringResource(R.string.chat_voice_play)
                        },
                        tint = color,
                    )
                }
            }
        }
        WaveformBars(
            waveform = ref.waveform,
            progress = progress,
            color = color,
            modifier = Modifier
                .width(132.dp)
                .height(28.dp),
        )
        // Remaining time is shown once playback has started, even while paused: total 6,000 and
        // current 1,500 gives 4,500. Otherwise the full length is shown.
        val label = if (isCurrent && (isPlaying || current > 0)) total - current else total
        Text(formatVoiceDuration(label), color = color, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The loading flag swaps the play button for a spinner while the file is fetched, and it is
 * cleared before the result is handled.
 */
private suspend fun voiceBubbleContentLoad(
    viewModel: RootViewModel,
    ref: VoiceRef,
    context: Context,
    failedMessage: String,
    loading: MutableState<Boolean>,
    player: VoicePlaybackController,
    expired: MutableState<Boolean>,
) {
    loading.value = true
    val result = viewModel.chatVoiceFile(ref)
    loading.value = false
    when (result) {
        is VoiceFileResult.Ready -> {
            // Playback exceptions are caught and turned into the same failure toast, so they do
            // not reach the coroutine scope.
            runCatching { player.toggle(ref.path, result.file) }
                .onFailure {
                    Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
                }
        }
        // Setting expired recomposes the bubble into the expired placeholder row.
        VoiceFileResult.Expired -> expired.value = true
        VoiceFileResult.Failed -> {
            Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Amplitude bars rendered from the 0-255 byte array in `VoiceRef.waveform`. */
@Composable
private fun WaveformBars(waveform: ByteArray, progress: Float, color: Color, modifier: Modifier) {
    val barCount = 48
    Canvas(modifier = modifier) {
        // Resamples to 48 bars by index i * size / 48: with 100 samples, bar 47 reads index 97.
        // Masking with 0xFF maps Kotlin's signed bytes to 0..255, and an empty array gives all
        // zeros, which draws minimum-height bars.
        val samples = IntArray(barCount) { i ->
            if (waveform.isEmpty()) 0 else waveform[(i * waveform.size / barCount)].toInt() and 0xFF
        }
        // The scale never drops below 64, so quiet recordings are not stretched: if the loudest
        // sample is 32, the tallest bar is half the canvas height.
        val maxVal = (samples.maxOrNull() ?: 0).coerceAtLeast(64).toFloat()
        val slot = size.width / barCount
        // Each bar takes 60% of its slot and is centred horizontally in it by the x offset below.
        val barWidth = slot * 0.6f
        val minBarHeight = 2.dp.toPx()
        for (i in 0 until barCount) {
            // Height is proportional to the sample but at least 2 dp, so silent bars stay visible;
            // y then centres the bar vertically.
            val h = maxOf(minBarHeight, size.height * (samples[i] / maxVal))
            val x = i * slot + (slot - barWidth) / 2
            val y = (size.height - h) / 2
            // A bar counts as played once its centre is at or before the progress: at 0.25, bar 11
            // (11.5 / 48 ≈ 0.240) is played, while bar 12 (≈ 0.260) is not.
            val played = ((i + 0.5f) / barCount) <= progress
            drawRoundRect(
                color = if (played) color else color.copy(alpha = 0.35f),
                topLeft = Offset(x, y),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}
