/*
 * Maps words to familiarity scores and sorts each score into one of four bands using three
 * descending thresholds. The scores and thresholds come from text lines read by parse. Keys are
 * stored in uppercase, and lookups uppercase the word first, so case never affects a match.
 */
package calvetro.engine

/**
 * Per-word familiarity scores and the three thresholds that split them into
 * Instant, Familiar, Known and Obscure bands.
 */
class FamiliarityTable(val version: Int, private val scores: Map<String, Double>, val thresholds: DoubleArray) {
    val size: Int get() = scores.size
    /**
     * A word missing from the table scores 0.0, so it lands in OBSCURE unless the third threshold
     * is 0.0 or lower.
     */
    fun score(word: String): Double = scores[word.uppercase()] ?: 0.0

    fun band(word: String): Familiarity = bandOf(score(word))

    /**
     * Thresholds are tried from highest to lowest. With the defaults, a score of 3.5 fails 4.35,
     * passes 3.45 and becomes FAMILIAR.
     */
    fun bandOf(score: Double): Familiarity = when {
        score >= thresholds[0] -> Familiarity.INSTANT
        score >= thresholds[1] -> Familiarity.FAMILIAR
        score >= thresholds[2] -> Familiarity.KNOWN
        else -> Familiarity.OBSCURE
    }

    /** score desc, then word asc — the Words-tab "by familiarity" order. */
    val byFamiliarity: Comparator<String> =
        compareByDescending<String> { score(it) }.thenBy { it }

    companion object {
        /**
         * Uses the same default thresholds as parse and has no scores, so every word bands as
         * OBSCURE.
         */
        fun empty(version: Int) = FamiliarityTable(version, emptyMap(), doubleArrayOf(4.35, 3.45, 2.60))

        /** Parses "WORD score" lines; a "# bands name:value ..." line overrides the thresholds. */
        fun parse(version: Int, text: String): FamiliarityTable {
            var thresholds = doubleArrayOf(4.35, 3.45, 2.60)
            val scores = HashMap<String, Double>(65536)
            text.lineSequence().forEach { line ->
                if (line.startsWith("#")) {
                    val meta = line.removePrefix("#").trim()
                    if (meta.startsWith("bands ")) {
                        val b = meta.removePrefix("bands ").split(" ").mapNotNull {
                            val p = it.split(":"); if (p.size == 2) p[0] to p[1].toDouble() else null
                        }.toMap()
                        thresholds = doubleArrayOf(
                            b["instant"] ?: thresholds[0], b["familiar"] ?: thresholds[1], b["known"] ?: thresholds[2])
                    }
                    return@forEach
                }
                // The word is the text before the first space. Lines with no space, a leading
                // space or an unparsable score are dropped, and a repeated word overwrites the
                // earlier score.
                val sp = line.indexOf(' ')
                if (sp > 0) line.substring(sp + 1).trim().toDoubleOrNull()
                    ?.let { scores[line.substring(0, sp).uppercase()] = it }
            }
            return FamiliarityTable(version, scores, thresholds)
        }
    }
}
