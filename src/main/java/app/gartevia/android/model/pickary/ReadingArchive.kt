package app.gartevia.android.model.pickary

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * On-device archive of recent interpretation rounds, persisted as a JSON
 * file in `filesDir` and capped at [CAPACITY] entries (newest first).
 *
 * Writes go to a sibling `.tmp` file which is then renamed into place.
 */
class ReadingArchive(
    context: Context,
    filename: String = "readings.json",
) {
    companion object {
        const val CAPACITY = 30

        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }

    private val file: File = File(context.filesDir, filename)

    private val _readings = mutableStateOf<List<ArchivedReading>>(load())

    val readings: List<ArchivedReading>
        get() = _readings.value

    /**
     * Put [reading] at the head, replacing any entry with the same id and
     * dropping the oldest beyond [CAPACITY].
     */
    fun add(reading: ArchivedReading) {
        // Drops any same-id entry before taking CAPACITY, so re-adding an existing reading moves
        // it to the head without evicting another; a new id added to a full list of 30 drops the
        // oldest.
        _readings.value = listOf(reading).plus(_readings.value.filter { it.id != reading.id }).take(CAPACITY)
        save()
    }

    fun remove(reading: ArchivedReading) {
        _readings.value = _readings.value.filterNot { it.id == reading.id }
        save()
    }

    // MARK: - Persistence

    private fun load(): List<ArchivedReading> {
        return try {
            if (!file.exists()) return emptyList()
            val text = file.readText()
            json.decodeFromString(ListSerializer(ArchivedReading.serializer()), text)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun save() {
        try {
            // A partial write lands in the temp file, never in the archive itself.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(ListSerializer(ArchivedReading.serializer()), _readings.value))
            tmp.renameTo(file)
        } catch (_: Exception) {
            // Swallow — archive is best-effort.
        }
    }
}
