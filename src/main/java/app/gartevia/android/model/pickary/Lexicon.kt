package app.gartevia.android.model.pickary

@JvmInline value class Lexicon(private val table: Map<String, String>) {
    // Falls back to the input when the table has no translation.
    operator fun get(value: String): String = table[value] ?: value
    /**
     * An empty table joins stem and branch directly; otherwise translations are hyphenated.
     */
    fun ganzhi(stem: String, branch: String): String = if (table.isEmpty()) "$stem$branch" else "${get(stem)}-${get(branch)}"
}
