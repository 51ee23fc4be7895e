/*
 * Runs one reading screen. start asks the server for a cast, then streams the reading's text into
 * Compose state that the UI observes. resume continues the same session from the highest index
 * received so far, open shows an archived reading without any network call, and dismiss cancels
 * the stream and clears the screen. start and dismiss both cancel the shared streamJob, so only
 * one stream writes to reading. Readings are saved to a per-user archive file, and their text can
 * be reported to a reports table with up to three attempts.
 */
package app.gartevia.android.ui.pickary

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.gartevia.android.GarteViaApp
import app.gartevia.android.model.pickary.ArchivedReading
import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.ReadingArchive
import app.gartevia.android.model.pickary.ReadingLanguage
import app.gartevia.android.model.pickary.Strings
import app.gartevia.android.model.pickary.systemDefaultLanguage
import app.gartevia.android.net.pickary.InterpretEvent
import app.gartevia.android.net.pickary.PickaryClient
import app.gartevia.android.net.pickary.PickaryError
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The reading server; the `gartevia.pickary.url` setting points a run at another one. */
private val WORKER_URL = System.getProperty("gartevia.pickary.url", "https://api.readings.example")

class ReadingViewModel(application: Application) : AndroidViewModel(application) {
    // The cast throws if the app's Application is not GarteViaApp; both the archive file name and
    // the reporter id come from this service.
    private val authService = (application as GarteViaApp).container.authService

    var cast by mutableStateOf<CastResponse?>(null)
        private set
    var reading by mutableStateOf("")
        private set
    var isBusy by mutableStateOf(false)
        private set
    var isStreaming by mutableStateOf(false)
        private set
    var phase by mutableStateOf(ReadingPhase.Reading)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    var isReporting by mutableStateOf(false)
        private set
    var reportMessage by mutableStateOf<String?>(null)
        private set

    /** Entitlement reported by the live stream or taken from the archive entry. */
    var servedEntitled by mutableStateOf<Boolean?>(null)
        private set
    var readingKind by mutableStateOf<String?>(null)
        private set

    /** Language of the reading in progress; taken from the cast response, or from the
     *  archive entry when one is opened. */
    var readingLanguage by mutableStateOf(systemDefaultLanguage(application))
        private set

    var question by mutableStateOf("")
        private set
    var options by mutableStateOf<List<String>>(emptyList())
        private set

    // Highest delta index seen, used as the resume point. maxOf keeps it from going back: deltas
    // with index 5 then 3 leave it at 5. start, open and a reset Opening event set it back to 0.
    private var received = 0

    /** The cast and stream in progress, cancelled when the reading is dismissed or replaced. */
    private var streamJob: Job? = null

    // The file name is fixed when the view model is built, so a later sign-in keeps the old file;
    // every signed-out user shares readings-signed-out.json.
    val archive = ReadingArchive(
        application,
        "readings-${authService.currentUserId ?: "signed-out"}.json",
    )
    private val client = PickaryClient(
        WORKER_URL,
        authToken = { authService.currentAccessToken() },
    )

    // Rebuilt on each read, so labels and error text follow the effective reading language.
    val strings: Strings get() = Strings.of(readingLanguage)

    fun start(question: String, options: List<String>, language: ReadingLanguage) {
        // Cancelling first stops an earlier stream from appending its text to the new reading.
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            isBusy = true
            errorMessage = null
            reading = ""
            received = 0
            readingLanguage = language
            servedEntitled = null
            readingKind = null
            // The qualifier is needed because the parameters shadow the properties of the same
            // names.
            this@ReadingViewModel.question = question
            this@ReadingViewModel.options = options
            try {
                val response = client.cast(question, options, language)
                cast = response
                // The server may report a different effective language.
                readingLanguage = ReadingLanguage.from(response.language ?: language.code)
                isBusy = false
                // The stream runs inside this same job, so cancelling streamJob stops the cast and
                // the stream together; stream catches its own errors.
                stream(response.sessionId, 0)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errorMessage = describe(error)
                isBusy = false
            }
        }
    }

    fun resume() {
        // There is nothing to resume until a cast exists.
        val sessionId = cast?.sessionId ?: return
        streamJob = viewModelScope.launch {
            errorMessage = null
            stream(sessionId, received)
        }
    }

    // Everything comes from the saved entry. received is reset to 0, so a later resume would ask
    // for the session from its start.
    fun open(saved: ArchivedReading) {
        errorMessage = null
        received = 0
        question = saved.question
        options = saved.options
        readingLanguage = saved.readingLanguage
        reading = saved.reading
        servedEntitled = saved.entitled
        cast = saved.cast
    }

    fun dismiss() {
        // The stream stops here, so none of its text reaches a later reading. With cast cleared,
        // resume, reporting and archiving all return early.
        streamJob?.cancel()
        cast = null
        reading = ""
        errorMessage = null
        reportMessage = null
    }

    fun reportGeneratedContent() {
        val current = cast ?: return
        val sessionId = current.sessionId
        // Reporting needs a signed-in user and otherwise silently does nothing.
        val reporterId = authService.currentUserId ?: return
        val content = reading.take(MAX_REPORT_LENGTH)
        // isReporting stops a second submission while one is in flight; blank text is never
        // reported.
        if (content.isBlank() || isReporting) return

        viewModelScope.launch {
            isReporting = true
            reportMessage = null
            val payload = buildJsonObject {
                put("reporter_id", reporterId)
                put("reported_user_id", PICKARY_AI_REPORT_TARGET)
                put("message_id", sessionId)
                put("content", content)
                put("reason", "pickary_ai_generated_content")
                // Unix time in seconds, kept as a fractional value.
                put("created_at", System.currentTimeMillis() / 1000.0)
            }.toString()
            var success = false
            // Three attempts at most: it waits 2 s after the first failure and 4 s after the
            // second, with no wait after the last.
            for (attempt in 0..2) {
                success = runCatching {
                    val client = getApplication<GarteViaApp>().container.supabaseClient
                    client.rest("POST", "reports", body = payload, prefer = "return=minimal")
                }.isSuccess
                if (success || attempt == 2) break
                delay((attempt + 1) * 2_000L)
            }
            reportMessage = if (success) strings.reportSubmitted else strings.reportFailed
            isReporting = false
        }
    }

    fun clearReportMessage() {
        reportMessage = null
    }

    private suspend fun stream(sessionId: String, from: Int) {
        // Each stream starts in the Reading phase; a Section event moves it to Book.
        isStreaming = true
        phase = ReadingPhase.Reading
        try {
            client.interpret(sessionId, from).collect { event ->
                when (event) {
                    is InterpretEvent.Opening -> {
                        readingKind = event.kind
                        servedEntitled = event.entitled
                        // On a reset the server restarts the text, so the local text and counter
                        // are cleared to avoid duplication.
                        if (event.reset) {
                            reading = ""
                            received = 0
                            phase = ReadingPhase.Reading
                        }
                    }
                    is InterpretEvent.Section -> phase = ReadingPhase.Book
                    is InterpretEvent.Delta -> {
                        received = maxOf(received, event.index)
                        reading += event.text
                    }
                    InterpretEvent.Done -> archiveIfComplete()
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = describe(error)
        } finally {
            // Runs on success, error and cancellation alike, so the busy indicator never sticks.
            isStreaming = false
        }
        // Also keep a partial reading whose stream ended without a done event.
        archiveIfComplete()
    }

    // Saves under the session id. It does nothing after dismiss, because cast is null then, or
    // when no text has arrived. A null entitlement is stored as false.
    private fun archiveIfComplete() {
        val current = cast ?: return
        if (reading.isEmpty()) return
        archive.add(
            ArchivedReading(
                id = current.sessionId,
                castAt = current.castInstant ?: System.currentTimeMillis(),
                question = question,
                options = options,
                readingLanguage,
                cast = current,
                reading = reading,
                entitled = servedEntitled == true,
            )
        )
    }

    private fun describe(error: Throwable): String = when (error) {
        is PickaryError -> error.message(strings)
        is IOException -> "${error.message ?: error.toString()} ($WORKER_URL)"
        else -> error.message ?: error.toString()
    }

    private companion object {
        /**
         * The number of characters of reading text sent in a report.
         */
        const val MAX_REPORT_LENGTH = 4_000
        const val PICKARY_AI_REPORT_TARGET = "pickary-ai"
    }
}
