/*
 * Keeps the language preference in Compose state, saves it to private SharedPreferences, and turns
 * it into a reading language and matching strings.
 */
package app.gartevia.android.model.pickary

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LanguageStore(private val context: Context) {
    private companion object { const val KEY = "pickary.language" }
    private val preferences = context.getSharedPreferences("pickary", Context.MODE_PRIVATE)
    /**
     * Read once from storage at construction; a missing or unknown code becomes SYSTEM.
     */
    var preference by mutableStateOf(LanguagePreference.from(preferences.getString(KEY, null)))
        private set

    fun choose(next: LanguagePreference) {
        preference = next
        // The state is set before this asynchronous apply(), so readers see the new choice before
        // the write finishes.
        preferences.edit().putString(KEY, next.code).apply()
    }

    val language: ReadingLanguage
        get() = when (preference) {
            LanguagePreference.SYSTEM -> systemDefaultLanguage(context)
            LanguagePreference.CHINESE -> ReadingLanguage.CHINESE
            LanguagePreference.ENGLISH -> ReadingLanguage.ENGLISH
        }

    val strings: Strings
        get() = Strings.of(language)
}
