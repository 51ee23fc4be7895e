/*
 * Plays one voice file at a time through MediaPlayer and exposes its path, playing flag, position
 * and duration as Compose state. toggle either pauses or resumes the current file, or stops it and
 * prepares a new player for another path. pause keeps the player so it can resume, while stop
 * releases it and resets every field. During playback a coroutine in the given scope polls the
 * position every 50 ms.
 */
package app.gartevia.android.ui.chat

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

class VoicePlaybackController(
    private val scope: CoroutineScope,
) {
    var currentPath by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set

    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) pause() else {
            p.start()
            isPlaying = true
            startTicker(p)
        }
    }

    @Throws(IOException::class)
    fun toggle(path: String, file: File) {
        // Tapping the same path while a player exists pauses or resumes it instead of reloading
        // the file.
        if (player != null && currentPath == path) {
            togglePlayPause()
            return
        }
        stop()
        val mp = MediaPlayer().apply {
            try {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setDataSource(file.absolutePath)
                setOnCompletionListener {
                    // The identity check ignores completion from a player that a later toggle
                    // already replaced, so it cannot stop the newer one.
                    if (player === it) this@VoicePlaybackController.stop()
                }
                prepare()
            } catch (e: Exception) {
                // If prepare fails, the half-built player is released and the error is rethrown,
                // leaving the state that stop() just reset.
                release()
                throw e
            }
        }
        player = mp
        currentPath = path
        // A negative duration is shown as 0.
        durationMs = mp.duration.toLong().coerceAtLeast(0L)
        positionMs = 0L
        mp.start()
        isPlaying = true
        startTicker(mp)
    }

    fun pause() {
        // The player is kept, so togglePlayPause can resume from the paused position.
        player?.let {
            if (it.isPlaying) it.pause()
            isPlaying = false
            ticker?.cancel()
        }
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        player?.let {
            // stop() may throw in some player states; release still runs.
            runCatching { it.stop() }
            it.release()
        }
        player = null
        currentPath = null
        isPlaying = false
        positionMs = 0L
        durationMs = 0L
    }

    private fun startTicker(p: MediaPlayer) {
        ticker?.cancel()
        ticker = scope.launch {
            // The loop also ends once a different player becomes current, even if this job was not
            // cancelled.
            while (isActive && player === p) {
                // If reading the position fails, the last value is kept.
                positionMs = runCatching { p.currentPosition.toLong() }.getOrDefault(positionMs)
                delay(50)
            }
        }
    }
}
