package calvetro.engine

import kotlin.math.exp
import kotlin.math.pow

/**
 * Parameters of a simulated human player: how likely they are to recognize
 * a word, which of the recognized moves they prefer, and how long they keep
 * trying before giving up.
 */
data class PlayerModel(
    /** Midpoint and slope of the logistic recognition curve over familiarity score. */
    val recognitionMidpoint: Double = 3.49,
    val recognitionSlope: Double = 2.25,

    /** Multiplier on chance per letter above 3 — spotting length "by eye". */
    val lengthFalloff: Double = 0.8,

    val shortWordBias: Double = 0.72,
    val goldWeight: Double = 1.2,
    val lookaheadWeight: Double = 0.6,
    val loopAversion: Double = 0.35,

    val runs: Int = 400,

    // Patience: move budget = patienceFactor * optimal moves + patienceBase.
    val patienceFactor: Int = 2,
    val patienceBase: Int = 25,
) {
    /** Move budget for a board whose optimal solve takes [optimalMoves]. */
    fun budget(optimalMoves: Int) =
        patienceFactor * optimalMoves + patienceBase

    /** Probability of recognizing a word of this familiarity and length. */
    fun recognition(score: Double, length: Int): Double =
        (1.0 / (1.0 + exp(-recognitionSlope * (score - recognitionMidpoint)))
            * lengthFalloff.pow(length - 3))
}

/**
 * Simulates play of [analysis]'s start position under [model]; null if the
 * board is not solvable.
 */
fun Solver.simulatePlay(
    analysis: Analysis,
    seed: Long,
    model: PlayerModel = PlayerModel(),
    lives: Int = Rules.startingLivesFor(coinSet.n),
): Simulated? = if (!analysis.solvable) null
else PlayerSimulation(this, model).run(analysis.start, analysis.toGoal, seed, lives)
