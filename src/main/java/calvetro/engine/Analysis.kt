package calvetro.engine

/**
 * Analysis results; uniqueOptimal is false whenever solvable is false, regardless of
 * optimalPathCount.
 */
class Analysis(
    val start: Int,
    val solvable: Boolean,
    val optimalLength: Int?,
    val optimalPathCount: Long,
    val canonical: List<Move>,
    val reachableStates: Int,
    val wordBook: List<String>,
    val rareWords: List<String>,
    val metrics: Metrics?,
    val toGoal: IntArray,
) {
    /** True when the puzzle is solvable and has exactly one optimal path. */
    val uniqueOptimal: Boolean get() = solvable && optimalPathCount == 1L
}
