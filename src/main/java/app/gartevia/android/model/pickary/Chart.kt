package app.gartevia.android.model.pickary

import kotlinx.serialization.Serializable

/** 六爻排盘 */
@Serializable
data class Chart(
    val castAt: String? = null,
    val originalHexagram: Hexagram,
    val changedHexagram: Hexagram,
    val palace: String,
    val palaceElement: String,
    val shiPosition: Int,
    val yingPosition: Int,
    val dayGanzhi: String,
    val monthBranch: String,
    val voidBranches: List<String> = emptyList(),
    val lines: List<Line> = emptyList(),
    val hiddenLines: List<HiddenLine> = emptyList()
)
