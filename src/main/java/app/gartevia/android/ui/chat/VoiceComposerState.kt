package app.gartevia.android.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one hold-to-record gesture: starting a recorder, counting elapsed time, and deciding
 * whether a release sends or cancels (explicit cancel or under a second).
 *
 * The chat composer renders the live capsule off `elapsedMs`, `isRecording`, and
 * `dragOffsetPx`; it doesn't reach into [VoiceRecorder] directly.
 */
class VoiceComposerState(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private var recorder: VoiceRecorder? = null
    private var ticker: Job? = null

    var isRecording: Boolean by mutableStateOf(false)
        private set
    var elapsedMs: Long by mutableLongStateOf(0L)
        private set

    /** How far the finger has dragged left during the hold; reset when recording starts or ends. */
    var dragOffsetPx: Float by mutableFloatStateOf(0f)

    /** Set by the composable wrapper before recording starts — what to do with the bytes. */
    internal var onRecorded: (VoiceRecording) -> Unit = {}
    internal var onTooShort: () -> Unit = {}
    internal var onFailed: () -> Unit = {}

    /**
     * Starts the recorder and samples it every 50ms, stopping and sending automatically once
     * five minutes have elapsed. Calls [onFailed] if the recorder can't be started.
     * Returns whether recording is running.
     */
    fun start(): Boolean {
        if (isRecording) return true
        val voiceRecorder = VoiceRecorder(context)
        if (!voiceRecorder.start()) {
            onFailed()
            return false
        }
        // The recorder is stored only after it starts, so finish after a failed start returns
        // early.
        recorder = voiceRecorder
        elapsedMs = 0L
        dragOffsetPx = 0f
        isRecording = true
        ticker = scope.launch {
            while (isActive) {
                delay(SAMPLE_INTERVAL_MS)
                voiceRecorder.sample()
                elapsedMs = voiceRecorder.elapsedMs
                // The limit is 300,000 ms, which is five minutes.
                if (elapsedMs >= MAX_RECORDING_MS) {
                    // This runs inside the ticker, so finish cancels this same job. The break
                    // leaves the loop without waiting for the next suspension point.
                    finish(send = true)
                    break
                }
            }
        }
        return true
    }

    /**
     * Ends the current gesture. [send] true stops the recorder off the main thread and hands
     * the result to [onRecorded] (or [onFailed] if nothing came back). False cancels silently.
     * A recording shorter than one second is cancelled and reported through [onTooShort].
     */
    fun finish(send: Boolean) {
        // Clearing the recorder first makes finish idempotent. A second call, such as a release
        // arriving after the five-minute auto-send, returns here and does nothing.
        val currentRecorder = recorder ?: return
        recorder = null
        ticker?.cancel()
        ticker = null
        isRecording = false
        dragOffsetPx = 0f

        if (!send) {
            currentRecorder.cancel()
            return
        }
        // This reads the recorder's own elapsed time rather than the last sampled state value.
        if (currentRecorder.elapsedMs < MIN_RECORDING_MS) {
            currentRecorder.cancel()
            onTooShort()
            return
        }
        scope.launch {
            // Only stop runs on IO. The callbacks run on the scope's dispatcher.
            val recording = withContext(Dispatchers.IO) { currentRecorder.stop() }
            if (recording != null) onRecorded(recording) else onFailed()
        }
    }
}
