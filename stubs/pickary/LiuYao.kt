/*
 * Part of the stand-in for the Pickary reading server (see PickaryServer.kt): the six-line (六爻)
 * chart of a cast, computed by the usual rules (eight palaces, najia, six relatives, six spirits,
 * void, month break, day clash, hidden lines). The calendar is the civil date; month branches
 * start on the solar terms' usual days, which may be a day off in some years.
 */
package app.gartevia.android.stubs.pickary

import java.time.ZonedDateTime

internal const val STEMS = "甲乙丙丁戊己庚辛壬癸"
internal const val BRANCHES = "子丑寅卯辰巳午未申酉戌亥"
private const val BRANCH_ELEMENTS = "水土木木土火火土金金土水"
/** Each element generates the next one. */
private const val CYCLE = "木火土金水"
internal val RELATIVES = listOf("兄弟", "子孙", "妻财", "官鬼", "父母")
internal val SPIRITS = listOf("青龙", "朱雀", "勾陈", "螣蛇", "白虎", "玄武")
/** Day of the month on which months 1..12 take their branch 丑, 寅, …, 子. */
private val TERM_DAYS = intArrayOf(6, 4, 6, 5, 6, 6, 7, 8, 8, 8, 7, 7)

/** A trigram; [inner] and [outer] are its najia stem and branches, bottom line first. */
internal class Trigram(val name: String, val image: String, val element: String, val english: String, val inner: String, val outer: String)

/** Keyed by the trigram's lines as bits, bottom line = bit 0, yang = 1. */
internal val TRIGRAMS = linkedMapOf(
    0b111 to Trigram("乾", "天", "金", "Heaven", "甲子寅辰", "壬午申戌"),
    0b011 to Trigram("兑", "泽", "金", "Lake", "丁巳卯丑", "丁亥酉未"),
    0b101 to Trigram("离", "火", "火", "Fire", "己卯丑亥", "己酉未巳"),
    0b001 to Trigram("震", "雷", "木", "Thunder", "庚子寅辰", "庚午申戌"),
    0b110 to Trigram("巽", "风", "木", "Wind", "辛丑亥酉", "辛未巳卯"),
    0b010 to Trigram("坎", "水", "水", "Water", "戊寅辰午", "戊申戌子"),
    0b100 to Trigram("艮", "山", "土", "Mountain", "丙辰午申", "丙戌子寅"),
    0b000 to Trigram("坤", "地", "土", "Earth", "乙未巳卯", "癸丑亥酉"),
)

/** Hexagram names by upper trigram (rows) and lower trigram (columns), in [TRIGRAMS] order. */
private val NAMES = listOf(
    "乾 履 同人 无妄 姤 讼 遁 否", "夬 兑 革 随 大过 困 咸 萃", "大有 睽 离 噬嗑 鼎 未济 旅 晋",
    "大壮 归妹 丰 震 恒 解 小过 豫", "小畜 中孚 家人 益 巽 涣 渐 观", "需 节 既济 屯 井 坎 蹇 比",
    "大畜 损 贲 颐 蛊 蒙 艮 剥", "泰 临 明夷 复 升 师 谦 坤",
).map { it.split(" ") }

/** Palace trigram and 世 position of each hexagram, built by walking the eight palaces. */
private val PALACES: Map<Int, Pair<Int, Int>> = buildMap {
    for (t in TRIGRAMS.keys) {
        var h = t or (t shl 3)
        put(h, t to 6)
        for (k in 1..5) { h = h xor (1 shl (k - 1)); put(h, t to k) }
        h = h xor 0b1000; put(h, t to 4) // 游魂
        h = (h and 0b111000) or t; put(h, t to 3) // 归魂
    }
}

internal class Najia(val stem: String, val branch: String) {
    val element get() = BRANCH_ELEMENTS[BRANCHES.indexOf(branch)].toString()
}

internal fun upper(h: Int) = TRIGRAMS.getValue(h shr 3)
internal fun lower(h: Int) = TRIGRAMS.getValue(h and 7)

internal fun hexagramName(h: Int): String {
    val up = upper(h); val low = lower(h)
    if (up === low) return "${up.name}为${up.image}"
    return up.image + low.image + NAMES[TRIGRAMS.values.indexOf(up)][TRIGRAMS.values.indexOf(low)]
}

internal fun najia(h: Int, position: Int): Najia {
    val code = if (position <= 3) lower(h).inner else upper(h).outer
    return Najia(code.substring(0, 1), code[(position - 1) % 3 + 1].toString())
}

/** The six relative of an element seen from the palace element [self]. */
internal fun relative(self: String, other: String) =
    RELATIVES[(CYCLE.indexOf(other) - CYCLE.indexOf(self) + 5) % 5]

private fun clashes(a: Int, b: Int) = (a - b + 12) % 12 == 6

/** One cast: [sums] are the six lines' coin sums (6..9), bottom line first, at the moment [at]. */
internal class Cast(val sums: List<Int>, val at: ZonedDateTime) {
    val original = sums.foldIndexed(0) { i, h, s -> if (s % 2 == 1) h or (1 shl i) else h }
    val moving = sums.map { it == 6 || it == 9 }
    val changed = moving.foldIndexed(original) { i, h, m -> if (m) h xor (1 shl i) else h }
    private val palaceBits = PALACES.getValue(original).first
    val palace = TRIGRAMS.getValue(palaceBits)
    /** The palace's pure hexagram, where hidden lines are found. */
    val pure = palaceBits or (palaceBits shl 3)
    val shi = PALACES.getValue(original).second
    val ying = if (shi > 3) shi - 3 else shi + 3

    private val dayIndex = Math.floorMod(at.toLocalDate().toEpochDay() + 17, 60L).toInt() // 2000-01-01 was 戊午
    val dayStem = dayIndex % 10
    val dayBranch = dayIndex % 12
    val monthBranch = at.monthValue.let { m -> if (at.dayOfMonth >= TERM_DAYS[m - 1]) m % 12 else (m + 11) % 12 }
    val voids = Math.floorMod(dayBranch - dayStem, 12).let { listOf((it + 10) % 12, (it + 11) % 12) }
    val hourBranch = (at.hour + 1) / 2 % 12
    val hourPillar = "${STEMS[(dayStem % 5 * 2 + hourBranch) % 10]}${BRANCHES[hourBranch]}"

    fun relativeAt(h: Int, position: Int) = relative(palace.element, najia(h, position).element)
    fun spiritAt(position: Int) = SPIRITS[(intArrayOf(0, 0, 1, 1, 2, 3, 4, 4, 5, 5)[dayStem] + position - 1) % 6]
    fun isYang(h: Int, position: Int) = (h shr (position - 1)) and 1 == 1
    fun branchFlags(position: Int): Triple<Boolean, Boolean, Boolean> {
        val b = BRANCHES.indexOf(najia(original, position).branch)
        return Triple(b in voids, clashes(b, monthBranch), clashes(b, dayBranch))
    }

    /** Positions of the pure hexagram's lines whose relatives the hexagram lacks (伏神). */
    val hiddenPositions: List<Int> = (1..6).map { relativeAt(original, it) }.toSet()
        .let { present -> (1..6).filter { relativeAt(pure, it) !in present } }
}
