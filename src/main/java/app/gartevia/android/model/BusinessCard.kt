/*
 * Serializable contact card with seven string fields that default to empty, plus derived emptiness
 * and headline values.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessCard(
    val jobTitle: String = "",
    val company: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val address: String = "",
    val wechat: String = "",
) {
    val isEmpty: Boolean
        get() = jobTitle.isEmpty() && company.isEmpty() && phone.isEmpty() &&
            email.isEmpty() && website.isEmpty() && address.isEmpty() && wechat.isEmpty()

    /**
     * Joins title and company with a middle dot when both are set, e.g. "CTO · Acme"; otherwise
     * uses whichever is present, or null when neither is.
     */
    val headline: String?
        get() = when {
            jobTitle.isNotEmpty() && company.isNotEmpty() -> "$jobTitle · $company"
            jobTitle.isNotEmpty() -> jobTitle
            company.isNotEmpty() -> company
            else -> null
        }
}
