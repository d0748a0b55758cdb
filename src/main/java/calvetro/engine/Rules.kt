package calvetro.engine

/**
 * Tunable Calvetro mechanics.
 */
object Rules {

    /** Starting lives grow with the coin count, capped at [MAX_LIVES]. */
    fun startingLivesFor(coinCount: Int): Int = when {
        // For example, 6 or 7 coins give 2 lives; zero or negative counts still give 1.
        coinCount <= 5 -> 1
        coinCount <= 7 -> 2
        else -> 3
    }.coerceAtMost(Rules.MAX_LIVES)

    /** Upper limit for lives. */
    const val MAX_LIVES = 3

    /** Shortest word length that counts. */
    const val MIN_WORD_LENGTH = 3
}
