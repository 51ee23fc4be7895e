/*
 * Holds a reference to recorded audio whose equality and hash compare the waveform bytes by
 * content, not array identity, so equal copies match in sets and maps.
 */
package app.gartevia.android.model

/** Referencia a um audio gravado. */
class VoiceRef(
    val path: String,
    val key: String,
    val durationMs: Long,
    val waveform: ByteArray,
) {
    companion object {
        const val WAVEFORM_SIZE = 48
    }

    override fun equals(other: Any?): Boolean =
        other is VoiceRef && path == other.path && key == other.key &&
            durationMs == other.durationMs && waveform.contentEquals(other.waveform)

    /**
     * Hashes the same four fields that equals compares, so equal values always share a hash.
     */
    override fun hashCode(): Int =
        (((path.hashCode() * 31 + key.hashCode()) * 31 + durationMs.hashCode()) * 31 +
            waveform.contentHashCode())

    /**
     * Leaves out key and waveform.
     */
    override fun toString(): String = "VoiceRef(path=$path, durationMs=$durationMs)"
}
