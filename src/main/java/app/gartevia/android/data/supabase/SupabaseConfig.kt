package app.gartevia.android.data.supabase

/**
 * The one place of the server's URLs and key. A run or a test points the app at another server
 * (such as the local stand-in) with the system property `gartevia.supabase.url`, which then
 * replaces every host below, and optionally `gartevia.supabase.key`; the given values are the
 * defaults.
 */
object SupabaseConfig {
    private val url: String? get() = System.getProperty("gartevia.supabase.url")?.trimEnd('/')

    /**
     * Writes share this host, while reads go to REST_READ_URL on a separate host.
     */
    val PROJECT_URL: String get() = url ?: "https://project.example"
    /** Endpoint for writes. */
    val REST_WRITE_URL: String get() = url ?: "https://project.example"
    /** Endpoint for reads. */
    val REST_READ_URL: String get() = url ?: "https://project-all.example"
    /** Realtime host; its http(s) scheme becomes ws(s) for the socket. */
    val REALTIME_URL: String get() = url ?: "https://realtime-project.example"
    val ANON_KEY: String get() = System.getProperty("gartevia.supabase.key") ?: "YOUR_SUPABASE_ANON_KEY"

    /** Google Sign-In web client ID. */
    const val GOOGLE_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID"
}
