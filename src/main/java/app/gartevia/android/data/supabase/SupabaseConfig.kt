package app.gartevia.android.data.supabase

object SupabaseConfig {
    /**
     * Writes share this host, while reads go to REST_READ_URL on a separate host.
     */
    const val PROJECT_URL = "https://project.example"
    /** Endpoint for writes. */
    const val REST_WRITE_URL = "https://project.example"
    /** Endpoint for reads. */
    const val REST_READ_URL = "https://project-all.example"
    const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    /** Google Sign-In web client ID. */
    const val GOOGLE_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID"
}
