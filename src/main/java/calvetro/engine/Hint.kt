package calvetro.engine

/**
 * What the hint tap shows.
 *
 * Every variant here is a *pointer* — "work on THIS move", "press THIS coin",
 * "you are stuck" — rather than a sentence.
 */
sealed class Hint {
    /**
     * The letters hint: points at the [move] the player should work on.
     */
    data class Letters(
        val move: Move,
    ) : Hint()

    /**
     * Points at one coin ([coinId]) belonging to [move].
     */
    data class Nudge(val coinId: Int, val move: Move) : Hint()

    /**
     * Stuck. The two flags tell the UI which buttons to offer: [canUndo] and
     * [canForceFlip].
     */
    data class DeadEnd(val canUndo: Boolean, val canForceFlip: Boolean) : Hint()
}
