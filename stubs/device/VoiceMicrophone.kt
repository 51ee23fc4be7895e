// Stand-in for the device microphone under Robolectric: what it is, a shadow of MediaRecorder on
// top of Robolectric's own, which keeps the settings but records nothing. This one "records" while
// started: it reports a changing level for the waveform, and on stop writes to the output file
// the bytes that the time passed would fill at 48 kbit/s. It replaces the microphone's audio.
package app.gartevia.android.stubs.device

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class VoiceMicrophone : ShadowMediaRecorder() {
    private var startedAt = 0L
    private var level = 0

    @Implementation
    protected override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun getMaxAmplitude(): Int {
        level = (level + 4_000) % 32_000
        return level
    }

    @Implementation
    protected override fun stop() {
        super.stop()
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        File(outputPath).writeBytes(ByteArray((elapsedMs * 6).toInt().coerceAtLeast(1)))
    }
}
