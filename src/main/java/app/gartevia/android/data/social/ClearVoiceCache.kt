package app.gartevia.android.data.social

import android.content.Context

import java.io.File

private fun clearVoiceCache(context: Context) {
    // Best effort: a failed or partial delete is silently ignored.
    runCatching { File(context.cacheDir, "chat_voice").deleteRecursively() }
}
