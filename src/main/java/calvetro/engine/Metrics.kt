package calvetro.engine

import kotlinx.serialization.Serializable

/**
 * Aggregate difficulty statistics for a puzzle, measured along its optimal
 * solution path.
 */
@Serializable
data class Metrics(
    /** Number of coins on the board. */
    val coins: Int,
    /** Length of the optimal solution. */
    val optimalMoves: Int,
    /** How many states are reachable from start — the search-space size. */
    val reachableStates: Int,
    /** How many of those are dead ends. */
    val deadEndStates: Int,
    /** Mean moves offered per state along the optimal path — breadth of choice. */
    val avgBranching: Double,
    /** Most moves ever offered in one state along the optimal path. */
    val peakBranching: Int,
    /** Moves (summed over the optimal path) that do not bring the goal exactly one step closer. */
    val temptingMoves: Int,
    /** Moves (summed over the optimal path) that leave the goal unreachable. */
    val deadEndMoves: Int,
    /** Gold coins flipped along the optimal path. */
    val sacrifices: Int,
    /** Mean extra distance to the goal over the alternative moves that lead farther from it
     *  without dead-ending. */
    val avgDetour: Double,
    /** profile[d] = number of states at distance d from the goal (index 0..). */
    val distanceProfile: List<Int>,
    /** Weighted composite (higher = harder). */
    val score: Double,
    /** The hardest familiarity band among the words of the optimal solution. */
    val hardestSolutionWord: Familiarity = Familiarity.OBSCURE,
    /** Whether the optimal solution includes a full-board move (every coin flips). */
    val fullBoardWord: Boolean = false,
    /** How a player fared on this puzzle; not set by [compute]. */
    val player: PlayerMetrics? = null,
) {
    companion object {
        /**
         * @param path           the optimal move sequence
         * @param toGoal         goal-distance map (BFS), -1 where the goal is unreachable
         * @param deadEndStates  dead-end state count (BFS)
         * @param reachable      reachable-state count (BFS)
         */
        fun compute(
            solver: Solver,
            start: Int,
            path: List<Move>,
            toGoal: IntArray,
            deadEndStates: Int,
            reachable: Int,
        ): Metrics {
            val cs = solver.coinSet
            var s = start
            var tempting = 0
            var peakBranch = 0
            var branchSum = 0
            var detourTotal = 0
            var detourCount = 0   // alternatives that lead farther from the goal
            var deadEnds = 0
            var goldFlips = 0

            for (m in path) {
                val curD = toGoal[s]
                val br = solver.moves(s)
                branchSum += br.size
                if (br.size > peakBranch) peakBranch = br.size
                for (m2 in br) {
                    // A move's next state is s xor its flipMask. An unreachable next state (-1)
                    // never equals curD - 1, so dead-end moves also count as tempting.
                    val ds = toGoal[s xor m2.flipMask]
                    // Only moves that bring the goal exactly one step closer are excluded. Moves
                    // that keep the same distance count as tempting too.
                    if (ds != curD - 1) tempting++
                }

                for (m2 in br) {
                    val ds = toGoal[s xor m2.flipMask]
                    if (ds == -1) {
                        deadEnds++
                    } else if (ds > curD - 1) {
                        // The detour is measured against the best possible next distance. For
                        // example, curD 3 and ds 5 give a detour of 5 - 2 = 3.
                        detourTotal += ds - (curD - 1)
                        detourCount++
                    }
                }

                // Gold is checked in the state before the move, so this must run before s
                // advances. Coin numbers are 1-based, hence it - 1.
                goldFlips += m.coins.count { cs.isGold(s, it - 1) }
                s = solver.apply(s, m)
            }

            // distance profile
            val distances = toGoal.filter { it >= 0 }
            val counts = distances.groupingBy { it }.eachCount()
            val maxD = counts.keys.maxOrNull() ?: 0
            // Gaps become 0, so the index equals the distance. If no state reaches the goal, the
            // profile is [0].
            val profile = (0..maxD).map { d -> counts[d] ?: 0 }

            // An empty path (start is already the goal) would divide by zero. With l forced to 1,
            // the averages come out 0.
            val l = path.size.coerceAtLeast(1)
            val avgBranch = branchSum.toDouble() / l
            val avgDetour = if (detourCount == 0) 0.0 else detourTotal.toDouble() / detourCount
            val temptingRatio = if (branchSum != 0) tempting / branchSum.toDouble() else 0.0

            // Example: 5 moves, 1 gold flip, ratio 0.5, 2 dead ends, 6 coins and detour 1.0 give 5
            // + 0.8 + 1.5 + 0.2 + 1.8 + 0.3 = 9.6.
            val score = (
                    1.0 * path.size +
                    0.8 * goldFlips +
                    3.0 * temptingRatio +
                    0.5 * (deadEnds / l.toDouble()) +
                    0.3 * cs.n.toDouble() +
                            0.3 * avgDetour
                    )

            // An empty path reports INSTANT as its hardest word.
            return Metrics(
                coins = cs.n,
                optimalMoves = path.size,
                reachableStates = reachable,
                deadEndStates = deadEndStates,
                avgBranching = round2(avgBranch),
                peakBranching = peakBranch,
                temptingMoves = tempting,
                deadEndMoves = deadEnds,
                sacrifices = goldFlips,
                avgDetour = round2(avgDetour),
                distanceProfile = profile,
                score = round2(score),
                hardestSolutionWord = path.maxOfOrNull { solver.dictionary.bandOf(it.word) } ?: Familiarity.INSTANT,
                fullBoardWord = path.any { it.coins.size == cs.n },
            )
        }

        /**
         * Rounds half up to two decimals, e.g. 1.23456 becomes 1.23.
         */
        private fun round2(x: Double) = Math.round(x * 100) / 100.0
    }
}
