package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
data class PuzzleResult(
    val moves: Int,
    val forceFlips: Int,
    val livesRemaining: Int,
    val hintsUsed: Int,
    val cleanSolve: Boolean,
    val optimalSolve: Boolean,
    val discoveredWordCount: Int,
    val wordBookCount: Int,
) {
    /**
     * Whole-solution ranking: an optimal solve beats a non-optimal one, then a
     * clean solve beats an unclean one, then fewer force flips, fewer moves and
     * fewer hints win; more remaining lives is the last tiebreak.
     * Any result is better than no result.
     */
    fun isBetterThan(other: PuzzleResult?): Boolean {
        if (other == null) return true
        // Strict comparison: a result that ties on every key is not better, so the earlier one is
        // kept.
        return RESULT_ORDER.compare(this, other) < 0
    }

    companion object {
        /**
         * False sorts before true, so the negated flags rank optimal and clean solves first;
         * negating lives makes more lives win.
         */
        private val RESULT_ORDER: Comparator<PuzzleResult> = compareBy(
            { !it.optimalSolve },
            { !it.cleanSolve },
            { it.forceFlips },
            { it.moves },
            { it.hintsUsed },
            { -it.livesRemaining },
        )
    }
}
