@file:JvmName("PlayerModelKt")

package calvetro.engine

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
