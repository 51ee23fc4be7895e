/*
 * Stores chat image bytes as files under the app's files directory, one folder per user, keyed by
 * a sanitized path. Reads refresh a file's modified time, and each write trims that user's folder,
 * oldest files first, back under a byte cap.
 */
package app.gartevia.android.data.local

import android.content.Context
import java.io.File

class ChatImageCache(private val context: Context) {

    fun get(userId: String, path: String): ByteArray? {
        val file = fileFor(userId, path)
        if (!file.exists()) return null
        // A successful read bumps the modified time, so enforceSizeLimit treats this file as
        // recently used.
        return runCatching { file.readBytes() }
            .onSuccess { file.setLastModified(System.currentTimeMillis()) }
            .getOrNull()
    }

    fun put(userId: String, path: String, bytes: ByteArray) {
        val file = fileFor(userId, path)
        file.parentFile?.mkdirs()
        runCatching { file.writeBytes(bytes) }
        enforceSizeLimit(userId)
    }

    fun clear(userId: String) {
        runCatching { userDir(userId).deleteRecursively() }
    }

    /**
     * Removes only the subfolder named by the sanitized threadId, so it affects just the cached
     * paths whose first segment matches it.
     */
    fun clearThread(userId: String, threadId: String) {
        runCatching { File(userDir(userId), sanitize(threadId)).deleteRecursively() }
    }

    private fun fileFor(userId: String, path: String): File =
        File(userDir(userId), sanitize(path))

    private fun userDir(userId: String): File =
        File(context.applicationContext.filesDir, "chat_images/${sanitize(userId)}")

    /**
     * Replaces characters outside the allowed set with underscores, then turns '.' and '..'
     * segments into '_'; for example, "a/../b c" becomes "a/_/b_c".
     */
    private fun sanitize(value: String): String =
        value.replace(Regex("[^A-Za-z0-9_./-]"), "_")
            .split('/')
            .joinToString("/") { segment ->
                if (segment == "." || segment == "..") "_" else segment
            }

    // Deletes the least recently used files until the user's cache fits within MAX_BYTES.
    private fun enforceSizeLimit(userId: String) {
        val files = userDir(userId).walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
            .toList()
        var total = files.sumOf { it.length() }
        for (file in files) {
            // Files are visited oldest first, so the newest survive; MAX_BYTES is 157,286,400
            // bytes (150 MiB).
            if (total <= MAX_BYTES) break
            total -= file.length()
            runCatching { file.delete() }
        }
    }

    companion object {
        private const val MAX_BYTES = 150L * 1024 * 1024
    }
}
