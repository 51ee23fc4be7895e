package app.gartevia.android.model.pickary

/**
 * Interpretation language; [code] is its language code.
 */
enum class ReadingLanguage(val code: String) {
    /**
     * Codes must stay distinct; from returns the first entry whose code matches.
     */
    CHINESE("zh"),
    ENGLISH("en");

    companion object {
        /** Looks up a language by code, falling back to [CHINESE]. */
        fun from(code: String?): ReadingLanguage =
            entries.firstOrNull { it.code == code } ?: CHINESE
    }
}
