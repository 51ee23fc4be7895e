/*
 * Language choices, each stored by a short code string.
 */
package app.gartevia.android.model.pickary

enum class LanguagePreference(val code: String) {
    SYSTEM("system"), CHINESE("zh"), ENGLISH("en");
    /**
     * Unknown or null codes fall back to SYSTEM, e.g. from("fr") returns SYSTEM.
     */
    companion object { fun from(code: String?) = entries.firstOrNull { it.code == code } ?: SYSTEM }
}
