package app.gartevia.android.data.social

import java.io.File

/**
 * Directory-creation and write failures come back in the Result instead of throwing.
 */
private fun saveVoiceFile(file: File, audio: ByteArray): Result<Unit> = runCatching {
    file.parentFile?.mkdirs()
    file.writeBytes(audio)
}
