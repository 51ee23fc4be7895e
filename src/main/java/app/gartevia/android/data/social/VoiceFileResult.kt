/*
 * A three-way result: Ready carries a File, and Expired and Failed carry nothing.
 */
package app.gartevia.android.data.social

import java.io.File

sealed interface VoiceFileResult {
    data class Ready(val file: File) : VoiceFileResult

    data object Expired : VoiceFileResult

    data object Failed : VoiceFileResult
}
