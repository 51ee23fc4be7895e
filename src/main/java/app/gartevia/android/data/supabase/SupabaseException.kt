package app.gartevia.android.data.supabase

/** Supabase error carrying an optional HTTP status. */
class SupabaseException(message: String, val status: Int? = null) : Exception(message) {
    /** True for a 404 status, or a 400 whose message mentions "404" or "not_found". */
    fun isNotFound(): Boolean =
        status == 404 || (status == 400 && (message?.contains("\"404\"") == true ||
                message?.contains("not_found", ignoreCase = true) == true))
}
