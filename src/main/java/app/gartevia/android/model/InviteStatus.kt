/*
 * Lists the states an invite can hold; Invite defaults to PENDING.
 */
package app.gartevia.android.model

import kotlinx.serialization.Serializable

@Serializable
enum class InviteStatus { PENDING, ACCEPTED, DECLINED, EXPIRED }
