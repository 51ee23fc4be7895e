/*
 * Records mono AAC microphone audio to a temporary cache file and returns it as bytes. start
 * prepares a MediaRecorder and stores it with the file and start time. sample is polled meanwhile
 * to collect peak amplitudes. stop or cancel ends the session, releasing the recorder and deleting
 * the file. stop returns the audio, its capped duration and a waveform, or null on any failure.
 */
package app.gartevia.android.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.util.UUID

internal class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val samples = ArrayList<Int>()

    fun start(): Boolean {
        val directory = File(context.cacheDir, "voice_recordings").apply { mkdirs() }
        val output = File(directory, "${UUID.randomUUID()}.m4a")
        // The MediaRecorder(Context) constructor exists only from API 31 (S).
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1)
            next.setAudioSamplingRate(44_100)
            next.setAudioEncodingBitRate(48_000)
            next.setOutputFile(output.absolutePath)
            next.prepare()
            next.start()
            recorder = next
            file = output
            startedAt = SystemClock.elapsedRealtime()
            // Reading the peak resets MediaRecorder's since-last-call maximum, so the first sample
            // covers only audio recorded after start.
            next.maxAmplitude
            true
        } catch (e: Exception) {
            next.release()
            output.delete()
            false
        }
    }

    val elapsedMs: Long get() = if (recorder == null) 0 else SystemClock.elapsedRealtime() - startedAt

    fun sample() {
        recorder?.let { activeRecorder -> runCatching { activeRecorder.maxAmplitude }.getOrNull()?.let(samples::add) }
    }

    fun stop(): VoiceRecording? {
        val activeRecorder = recorder ?: return null
        val output = file
        val durationMs = elapsedMs.coerceAtMost(MAX_RECORDING_MS)
        // The fields are cleared before stopping, so a repeated stop or cancel returns early even
        // if stop throws.
        recorder = null
        file = null
        // MediaRecorder.stop throws if no valid audio was captured, for example when it is stopped
        // right after start; the file is then discarded.
        val stopped = runCatching { activeRecorder.stop() }.isSuccess
        activeRecorder.release()
        if (!stopped || output == null) {
            output?.delete()
            return null
        }
        val audio = runCatching { output.readBytes() }.getOrNull()
        output.delete()
        if (audio == null || audio.isEmpty()) return null
        return VoiceRecording(audio, durationMs, VoiceWaveform.reduce(samples))
    }

    fun cancel() {
        val activeRecorder = recorder ?: return
        runCatching { activeRecorder.stop() }
        activeRecorder.release()
        recorder = null
        file?.delete()
        file = null
    }
}
