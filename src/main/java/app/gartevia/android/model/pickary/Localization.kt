/*
 * Chooses the reading language from the device's first configured locale, or from the JVM default
 * locale when none is configured.
 */
package app.gartevia.android.model.pickary

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

fun systemDefaultLanguage(context: Context): ReadingLanguage {
    val locale = ConfigurationCompat.getLocales(context.resources.configuration)
        .let { if (it.isEmpty) Locale.getDefault() else it[0]!! }
    // Any locale whose language code is "zh" maps to Chinese, whatever its region; every other
    // language maps to English.
    return if (locale.language == "zh") ReadingLanguage.CHINESE else ReadingLanguage.ENGLISH
}
