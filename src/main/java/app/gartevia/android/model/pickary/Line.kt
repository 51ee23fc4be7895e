/*
 * Holds one line of a reading as a serializable record of flags and labels, plus a computed yang
 * check for its current and changed states.
 */
package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

@Serializable
data class Line(
    val position: Int,
    val yinYang: String,
    val changedYinYang: String,
    val moving: Boolean,
    val isShi: Boolean,
    val isYing: Boolean,
    val isVoid: Boolean,
    val isMonthBreak: Boolean,
    val isDayClash: Boolean,
    val najiaStem: String,
    val najiaBranch: String,
    val najiaElement: String,
    val sixRelative: String,
    val sixSpirit: String,
    val changedLine: ChangedLine? = null,
) {
    /**
     * Getter-only, so it is not serialized; any value other than "阳", including an empty string,
     * counts as yin.
     */
    val isYang: Boolean
        get() = yinYang == "阳"

    val changedIsYang: Boolean
        get() = changedYinYang == "阳"
}
