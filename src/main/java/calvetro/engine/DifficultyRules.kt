package calvetro.engine

/**
 * Solve-rate target bands. The displayed difficulty starts from the player's
 * solve rate and shifts it by how far the puzzle's structural score lies above
 * or below the expected score for its coin count.
 */
object DifficultyRules {
    val solveRateTargets: Map<Difficulty, Double> = mapOf(
        Difficulty.EASY to 0.85,
        Difficulty.MEDIUM to 0.65,
        Difficulty.HARD to 0.40,
        Difficulty.EXPERT to 0.20,
    )

    private val baseline = mapOf(5 to 11.0, 6 to 11.5, 7 to 12.1, 8 to 11.9, 9 to 12.2, 10 to 12.6)

    // Coin counts outside the table extrapolate linearly from 5 coins.
    private fun baselineFor(coins: Int) = baseline[coins] ?: (11.0 + (coins - 5) * 0.4)

    /**
     * Shipping label. The structural excess over the baseline is clipped to
     * ±3 and lowers the player's solve rate by 0.02 per point before the rate
     * is mapped onto the bands.
     */
    fun label(player: PlayerMetrics, structuralScore: Double, coins: Int): Difficulty {
        // Excess is clipped to ±3. For 7 coins with score 14.1, excess is 2.0, so a 0.56 rate
        // drops to 0.52, which is HARD rather than MEDIUM.
        val excess = (structuralScore - baselineFor(coins)).coerceIn(-3.0, 3.0)
        val adjusted = player.solveRate - 0.02 * excess
        // Clamping keeps the rate in 0..1 before it is mapped onto the bands.
        return labelForRate(adjusted.coerceIn(0.0, 1.0))
    }

    /** Descending solve-rate cuts for EASY, MEDIUM and HARD. */
    private val cuts = doubleArrayOf(0.75, 0.525, 0.30)

    /**
     * The cuts sit midway between adjacent targets: (0.85+0.65)/2 = 0.75, (0.65+0.40)/2 = 0.525
     * and (0.40+0.20)/2 = 0.30.
     */
    fun labelForRate(rate: Double): Difficulty = when {
        rate >= cuts[0] -> Difficulty.EASY
        rate >= cuts[1] -> Difficulty.MEDIUM
        rate >= cuts[2] -> Difficulty.HARD
        else -> Difficulty.EXPERT
    }

    /**
     * Generation-time estimate from the structural score's excess over the
     * baseline for the coin count.
     */
    fun structuralLabel(score: Double, coins: Int): Difficulty {
        // Unclipped here. With 11 coins the baseline extrapolates to 11.0 + 6 × 0.4 = 13.4.
        val excess = score - baselineFor(coins)
        return when {
            excess < 0.0 -> Difficulty.EASY
            excess < 2.0 -> Difficulty.MEDIUM
            excess < 5.0 -> Difficulty.HARD
            else -> Difficulty.EXPERT
        }
    }
}
