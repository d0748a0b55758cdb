package calvetro.engine

/**
 * In-memory dictionary keyed by sorted-letter anagram. Built once from a word-per-line file.
 *
 * ## Everyday vs. allowed
 *
 *  - **Allowed** ([contains], [anagrams]) — every word of the full list (3 to [MAX_KEY_LETTERS]
 *    letters A–Z).
 *  - **Everyday** ([isEveryday]) — an optional, smaller "common words" list.
 *
 * Without the everyday list, [isEveryday] is `true` for every word.
 */
class Dictionary(
    val version: Int,
    words: Iterable<String>,
    /** The **everyday** words: an optional common-word list. See [isEveryday]. */
    core: Iterable<String>? = null,
    val familiarity: FamiliarityTable = FamiliarityTable.empty(version),
) {
    private val set = HashSet<String>()
    private val byLetters = HashMap<Long, MutableList<String>>()

    init {
        for (raw in words) {
            val w = raw.trim().uppercase()
            // Words outside 3..MAX_KEY_LETTERS are dropped, so every key fits in a Long.
            if (w.length < Rules.MIN_WORD_LENGTH || w.length > MAX_KEY_LETTERS) continue
            // Only A–Z survives, so each letter maps to 1..26 in the key.
            if (w.any { it !in 'A'..'Z' }) continue
            // A duplicate is skipped, so each anagram list holds a word once.
            if (set.add(w)) {
                val key = key(w.toCharArray().sortedArray())
                byLetters.getOrPut(key) { ArrayList(1) }.add(w)
            }
        }
        // Sorted so that anagrams returns each group in alphabetical order.
        byLetters.values.forEach { it.sort() }
    }

    /** Everyday words (common list); when null, every word is treated as everyday. */
    private val coreSet: Set<String>? =
        core?.map { it.trim().uppercase() }?.filter { it.isNotEmpty() }?.toHashSet()

    val size: Int get() = set.size

    /** Accepted answer (complete list). */
    fun contains(word: String): Boolean = word.uppercase() in set

    /** True when the word is on the common list, or when no common list was configured. */
    fun isEveryday(word: String): Boolean {
        // With no common list, every word counts as everyday.
        val core = coreSet ?: return true
        return word.uppercase() in core
    }

    /** The word's [Familiarity] band. Delegates to the [familiarity] table. */
    fun bandOf(word: String): Familiarity = familiarity.band(word)

    /** Familiarity score. Delegates to the [familiarity] table. */
    fun familiarityOf(word: String): Double = familiarity.score(word)

    /** All words matching a sorted-letter key, or null. */
    fun anagrams(key: Long): List<String>? = byLetters[key]

    companion object {
        /**
         * Twelve letters at 5 bits each use 60 of the 64 bits in a Long key.
         */
        const val MAX_KEY_LETTERS = 12

        /**
         * Packs the first [count] letters of [sorted] at 5 bits per letter (A=1 … Z=26),
         * in ascending-letter order.
         */
        fun key(sorted: CharArray, count: Int = sorted.size): Long {
            var k = 0L
            for (i in 0 until count) {
                // Letters start at 1, so a leading A still changes the key: "ACT" packs as 1024 +
                // 96 + 20 = 1140.
                k = (k shl 5) or (sorted[i] - 'A' + 1).toLong()
            }
            return k
        }

        /**
         * Parses a word-per-line dictionary asset into a [Dictionary].
         *
         * [coreText] is the optional common-word ("everyday") list; when absent every word is
         * treated as everyday. [familiarityText] is the optional familiarity table; when absent,
         * an empty table is used.
         */
        fun parse(version: Int, text: String, coreText: String? = null, familiarityText: String? = null): Dictionary =
            Dictionary(
                version,
                text.lineSequence().asIterable(),
                coreText?.lineSequence()?.asIterable(),
                familiarity = familiarityText?.let { FamiliarityTable.parse(version, it) }
                    ?: FamiliarityTable.empty(version),
            )
    }
}
