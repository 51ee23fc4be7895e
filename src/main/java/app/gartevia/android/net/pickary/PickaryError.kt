package app.gartevia.android.net.pickary

import app.gartevia.android.model.pickary.Strings

/**
 * Domain-modelled errors from the Pickary backend. Each variant resolves
 * to a message via [Strings] in `model.pickary`.
 */
sealed class PickaryError : Exception() {

    /** The quota is exhausted. */
    data object QuotaExceeded : PickaryError()

    /** The server rejected the request; [detail] is shown as the message. */
    data class InvalidRequest(val detail: String) : PickaryError()

    /** The content audit failed. */
    data object AuditFailed : PickaryError()

    /** Server error with HTTP status [code]. */
    data class Server(val code: Int) : PickaryError()

    /** Network-level failure; [detail] is shown as the message. */
    data class Transport(val detail: String) : PickaryError()

    /**
     * Resolve this error to a user-facing message using the
     * caller-supplied [Strings].
     */
    fun message(strings: Strings): String = when (this) {
        is QuotaExceeded -> strings.quotaExceeded
        is InvalidRequest -> detail
        is AuditFailed -> strings.auditFailed
        is Server -> String.format(strings.serverError, code)
        is Transport -> detail
    }
}
