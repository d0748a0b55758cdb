/*
 * Converts per-puzzle progress to and from a serializable record carrying the owning puzzle's
 * fingerprint: of adds the fingerprint, toProgress drops it. Defaults let records lacking fields
 * still decode.
 */
package com.calvetro.app.data

import calvetro.engine.PuzzleResult
import kotlinx.serialization.Serializable

/**
 * Per-puzzle progress in its synced form: [PuzzleProgress] plus the puzzle's [fingerprint].
 */
@Serializable
data class SyncedProgress(
    val puzzleId: String,
    val discovered: Set<String> = emptySet(),
    val rareFound: Set<String> = emptySet(),
    val completions: Int = 0,
    val best: PuzzleResult? = null,
    val attemptsStarted: Int = 0,
    val restarts: Int = 0,
    val lastPlayedAt: Long = 0L,
    // Fingerprint of the owning puzzle.
    val fingerprint: String? = null,
) {
    /**
     * Arguments are positional, so their order must match PuzzleProgress's constructor parameters.
     */
    fun toProgress() = PuzzleProgress(
        puzzleId, discovered, rareFound, completions, best, attemptsStarted, restarts, lastPlayedAt,
    )

    companion object {
        // A null fingerprint is stored unchanged.
        fun of(p: PuzzleProgress, fingerprint: String?) = SyncedProgress(
            p.puzzleId, p.discovered, p.rareFound, p.completions, p.best,
            p.attemptsStarted, p.restarts, p.lastPlayedAt, fingerprint,
        )
    }
}
