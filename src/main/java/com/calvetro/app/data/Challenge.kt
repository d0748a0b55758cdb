package com.calvetro.app.data

import calvetro.engine.PuzzleResult
import kotlinx.serialization.Serializable

/**
 * A challenge relevant to the signed-in player, with each side's best result.
 */
@Serializable
data class Challenge(
    val id: String,
    val puzzleId: String,
    val createdAt: String = "",
    val outgoing: Boolean,
    val opponent: String,
    val seen: Boolean = true,
    val yourBest: PuzzleResult? = null,
    val theirBest: PuzzleResult? = null,
) {
    /** This player's standing on the challenge, from their own perspective. */
    val outcome: ChallengeOutcome
        get() {
            // Without this player's own result it is their turn, whatever the opponent has done.
            val mine = yourBest ?: return ChallengeOutcome.YOUR_TURN
            val theirs = theirBest ?: return ChallengeOutcome.WAITING
            // When neither result beats the other, the challenge counts as a draw.
            return when {
                mine.isBetterThan(theirs) -> ChallengeOutcome.WON
                theirs.isBetterThan(mine) -> ChallengeOutcome.LOST
                else -> ChallengeOutcome.DRAW
            }
        }
}
