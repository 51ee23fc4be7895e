package app.gartevia.android.data.social

import java.io.File

private fun cacheVoiceFile(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // Writing beside the target then renaming keeps a half-written file off the final name.
    val temporary = File(file.parentFile, "${file.name}.part")
    temporary.writeBytes(bytes)
    if (!temporary.renameTo(file)) {
        temporary.delete()
        error("Couldn't cache voice message")
    }
}
