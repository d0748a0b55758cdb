package calvetro.engine

import java.util.Random
import kotlin.math.exp
import kotlin.math.pow

/**
 * Monte-Carlo play of a [PlayerModel] on the solver's board.
 */
class PlayerSimulation(
    private val solver: Solver,
    private val model: PlayerModel = PlayerModel(),
) {
    private val coinSet = solver.coinSet
    private val dictionary = solver.dictionary
    private val size = 1 shl coinSet.n
    private val target = coinSet.targetMask
    private val seenChance = arrayOfNulls<DoubleArray>(size)
    /**
     * NaN marks a position as not yet computed, because both -2 and 0 are valid cached gains.
     */
    private val followUp = DoubleArray(size) { Double.NaN }

    /**
     * BFS distance to the goal using only moves whose word is at most
     * FAMILIAR in band; -1 where no such path exists.
     */
    val familiarToGoal: IntArray by lazy {
        val edges = arrayOfNulls<IntArray>(size)
        for (mask in 0 until size) {
            edges[mask] =
                if (mask == target) IntArray(0)
                else solver.moves(mask)
                    .filter { dictionary.bandOf(it.word) <= Familiarity.FAMILIAR }
                    .map { it.flipMask xor mask }
                    .distinct()
                    .toIntArray()
        }
        val preds = Array(size) { ArrayList<Int>(4) }
        // Edges are reversed so a single BFS from the goal yields every position's distance to it.
        for (mask in 0 until size) for (next in edges[mask]!!) preds[next].add(mask)
        val dist = IntArray(size) { -1 }
        dist[target] = 0
        val queue = ArrayDeque<Int>().apply { add(target) }
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            for (prev in preds[cur]) if (dist[prev] == -1) {
                dist[prev] = dist[cur] + 1
                queue.add(prev)
            }
        }
        dist
    }

    /** The player's recognition chances on [mask]'s moves (memoized). */
    private fun chances(mask: Int): DoubleArray =
        seenChance[mask] ?: solver.moves(mask).let { moves ->
            DoubleArray(moves.size) { i ->
                model.recognition(
                    dictionary.familiarityOf(moves[i].word),
                    moves[i].word.length,
                )
            }
        }.also { seenChance[mask] = it }

    /**
     * One-ply lookahead: best darkness gain among the moves out of [mask]
     * with recognition chance of at least ½; 0 at the target, -2 if there
     * is no such move (memoized).
     */
    private fun followUpGain(mask: Int): Double {
        val cached = followUp[mask]
        if (!cached.isNaN()) return cached
        if (mask == target) return 0.0.also { followUp[mask] = it }
        val moves = solver.moves(mask)
        val seen = chances(mask)
        var best = -2.0
        var any = false
        for (i in moves.indices) {
            if (seen[i] < 0.5) continue
            any = true
            val gain = (coinSet.darkCount(mask)
                - coinSet.darkCount(mask xor moves[i].flipMask)).toDouble()
            if (gain > best) best = gain
        }
        return (if (any) best else -2.0).also { followUp[mask] = it }
    }

    /**
     * The model's number of attempts from [start]. [toGoal] is the optimal
     * distance per position (-1 where the goal can't be reached);
     * [startingLives] the dark flips allowed per attempt.
     */
    fun run(
        start: Int,
        toGoal: IntArray,
        seed: Long,
        startingLives: Int,
    ): Simulated {
        val rnd = Random(seed)
        // coerceAtLeast(1) keeps the budget positive when the start is already the goal; with the
        // defaults that gives 2 * 1 + 25 = 27 moves.
        val budget = model.budget(toGoal[start].coerceAtLeast(1))
        val visits = IntArray(size)
        val endings = IntArray(Ending.entries.size)
        val candidates = ArrayList<Move>()
        val weights = ArrayList<Double>()
        val runVisits = IntArray(size)
        var soloSolves = 0
        var solvedSteps = 0L
        var solvedDark = 0L

        repeat(model.runs) {
            runVisits.fill(0) // loop aversion counts visits within this attempt only
            var mask = start
            var lives = startingLives
            var steps = 0
            var dark = 0
            var ending = Ending.GAVE_UP
            while (true) {
                // The goal and the final position of each attempt are counted too.
                visits[mask]++
                runVisits[mask]++
                if (mask == target) { ending = Ending.SOLVED; break }
                // Steps include dark flips, so spending lives also uses up the budget.
                if (steps >= budget) { ending = Ending.GAVE_UP; break }
                val deadEnd = toGoal[mask] == -1
                val moves = solver.moves(mask)
                val seen = chances(mask)
                candidates.clear()
                weights.clear()
                var total = 0.0
                // At a dead end, no word is tried, so the attempt goes straight to spending a life
                // or ending.
                if (!deadEnd) for (i in moves.indices) {
                    // Each move is recognized independently on every visit, so the same position
                    // can offer different candidates each time.
                    if (rnd.nextDouble() >= seen[i]) continue
                    val m = moves[i]
                    val next = mask xor m.flipMask
                    val gain = coinSet.darkCount(mask) - coinSet.darkCount(next)
                    // Example with the defaults: a five-letter word that clears one dark coin,
                    // with a follow-up gain of 0 and no earlier visit, scores 0.72^2 * e^1.2 ≈
                    // 1.72. One earlier visit this attempt multiplies that by 0.35.
                    val score = (
                            model.shortWordBias.pow(m.word.length - 3)
                                    * exp(model.goldWeight * gain + model.lookaheadWeight * followUpGain(next))
                                    * model.loopAversion.pow(runVisits[next].toDouble())
                            )
                    candidates.add(m); weights.add(score); total += score
                }
                if (candidates.isNotEmpty()) {
                    // Weighted random choice among the recognized moves.
                    var r = rnd.nextDouble() * total
                    // Defaults to the last candidate so rounding that leaves r slightly above zero
                    // still picks a move.
                    var pick = candidates.size - 1
                    for (i in candidates.indices) {
                        r -= weights[i]
                        if (r <= 0) { pick = i; break }
                    }
                    mask = mask xor candidates[pick].flipMask
                    steps++
                    continue
                }
                if (lives <= 0) {
                    // A dead end is reported apart from a position where no move was recognized.
                    ending = if (deadEnd) Ending.DEAD_END else Ending.STUCK
                    break
                }
                lives--; dark++; steps++
                // Spend a life to flip a random dark coin (any coin if none
                // is dark) and carry on.
                mask = mask xor (1 shl darkCoin(mask, rnd))
            }
            endings[ending.ordinal]++
            if (ending == Ending.SOLVED) {
                solvedSteps += steps; solvedDark += dark
                // Only solves that never spent a life count as solo. Steps and dark flips are
                // still averaged over all solves.
                if (dark == 0) soloSolves++
            }
        }
        val runs = model.runs.toDouble()
        val solved = endings[Ending.SOLVED.ordinal]
        var onSight = 0L
        var nonGoal = 0L
        for (mask in 0 until size) {
            if (visits[mask] == 0 || mask == target) continue
            nonGoal += visits[mask]
            // Counted as on sight: a dead end, or a position with a path of
            // familiar words to the goal.
            if (toGoal[mask] == -1 || familiarToGoal[mask] >= 0) onSight += visits[mask]
        }
        return Simulated(
            solveRate = solved / runs,
            cleanRate = soloSolves / runs,
            deadEndRate = endings[Ending.DEAD_END.ordinal] / runs,
            stuckRate = endings[Ending.STUCK.ordinal] / runs,
            gaveUpRate = endings[Ending.GAVE_UP.ordinal] / runs,
            avgMovesWhenSolved = if (solved == 0) 0.0 else solvedSteps / solved.toDouble(),
            avgForceFlips = if (solved == 0) 0.0 else solvedDark / solved.toDouble(),
            visits = visits,
            fairWayHome = if (nonGoal == 0L) 1.0 else onSight.toDouble() / nonGoal,
        )
    }

    private fun darkCoin(mask: Int, rnd: Random): Int {
        val darks = (0 until coinSet.n).filterNot { coinSet.isGold(mask, it) }
        return if (darks.isEmpty()) rnd.nextInt(coinSet.n) else darks[rnd.nextInt(darks.size)]
    }
}
