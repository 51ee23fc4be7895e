package app.gartevia.android.deeplink

import android.net.Uri

/** Invite-link helpers. The link id is the invite id. */
object InviteLink {
    const val CUSTOM_SCHEME = "friendstown"
    private const val BASE_URL = "https://invites.example/i"

    /** A shareable https link for an invite id. */
    fun url(inviteId: String): String = "$BASE_URL/$inviteId"

    /** The invite id carried by either link form: an https link with an `i` path segment or the
     * custom-scheme form. Null when the URI isn't an invite link. */
    fun inviteId(uri: Uri): String? {
        // For ".../i/abc" the segments are [i, abc], so the id is "abc".
        val last = uri.lastPathSegment?.takeIf { it.isNotEmpty() } ?: return null
        // Custom-scheme links need no "i" segment; any non-empty last segment is the id.
        return if (uri.scheme == CUSTOM_SCHEME || uri.pathSegments.contains("i")) last else null
    }

    /** The text shared along with an invite link. */
    fun shareMessage(inviteId: String): String =
        "Here's my Business Town card — tap to exchange cards and see each other's town: ${url(inviteId)}"
}
