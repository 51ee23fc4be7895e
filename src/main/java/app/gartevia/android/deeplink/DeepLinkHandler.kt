package app.gartevia.android.deeplink

import android.net.Uri

/** Parses deep link URIs into [DeepLink]s. */
object DeepLinkHandler {

    /** Extract a DeepLink from a deep link URI; null if it isn't ours. */
    fun parse(uri: Uri): DeepLink? {
        // Password reset: a path starting with /reset, or a "reset" host.
        if (uri.path?.startsWith("/reset") == true || uri.host == "reset") return parseReset(uri)
        // Anything not routed to reset is tried as an invite, so null means neither form matched.
        return parseInvite(uri)
    }

    private fun parseReset(uri: Uri): DeepLink.PasswordReset? {
        // Session tokens come in the URL fragment, or else in the query string.
        val fragment = uri.encodedFragment ?: uri.encodedQuery ?: ""
        val params = fragment.split("&").mapNotNull {
            val kv = it.split("=", limit = 2)
            // limit = 2 keeps any '=' inside a value; pieces without '=' are dropped.
            if (kv.size == 2) Uri.decode(kv[0]) to Uri.decode(kv[1]) else null
        }.toMap()
        // Both tokens are required; missing either yields null, not an invite.
        val access = params["access_token"] ?: return null
        val refresh = params["refresh_token"] ?: return null
        val ttl = params["expires_in"]?.toDoubleOrNull() ?: 3600.0
        return DeepLink.PasswordReset(access, refresh, ttl)
    }

    private fun parseInvite(uri: Uri): DeepLink.Invite? {
        InviteLink.inviteId(uri)?.let { return DeepLink.Invite(it) }
        return null
    }
}
