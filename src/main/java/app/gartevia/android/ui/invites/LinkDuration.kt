/*
 * Lists the invite link lifetimes, each pairing a label string resource with milliseconds. NEVER
 * carries null instead of a length.
 */
package app.gartevia.android.ui.invites

import app.gartevia.android.R

internal enum class LinkDuration(val label: Int, val millis: Long?) {
    ONE_HOUR(R.string.invites_duration_1_hour, 60L * 60L * 1000L),
    ONE_DAY(R.string.invites_duration_1_day, 24L * 60L * 60L * 1000L),
    ONE_WEEK(R.string.invites_duration_1_week, 7L * 24L * 60L * 60L * 1000L),
    /**
     * A month is a fixed 30 days, which is 2,592,000,000 ms.
     */
    ONE_MONTH(R.string.invites_duration_1_month, 30L * 24L * 60L * 60L * 1000L),
    NEVER(R.string.invites_duration_never, null),
}
