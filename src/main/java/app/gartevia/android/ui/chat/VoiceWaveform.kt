/*
 * Downsamples amplitude readings into a fixed number of buckets, each holding the bucket's peak
 * scaled against maxAmplitude to 0..255.
 */
package app.gartevia.android.ui.chat

import kotlin.math.max

object VoiceWaveform {
    fun reduce(samples: List<Int>, maxAmplitude: Int = 32_767, size: Int = 48): ByteArray {
        val output = ByteArray(size)
        if (samples.isEmpty()) return output
        val total = samples.size
        for (index in 0 until size) {
            val start = index.toLong() * total / size
            // Each bucket spans at least one sample, so with 10 samples and size 48 the sample
            // values repeat across buckets.
            val end = max(start.toInt() + 1, ((index + 1).toLong() * total / size).toInt()).coerceAtMost(total)
            var peak = 0
            for (sampleIndex in start.toInt() until end) peak = max(peak, samples[sampleIndex])
            output[index] = (peak.toLong() * 255 / maxAmplitude).coerceIn(0, 255).toByte()
        }
        return output
    }
}
