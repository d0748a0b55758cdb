package com.calvetro.app.data

import calvetro.engine.PuzzleResult
import kotlinx.serialization.Serializable

/**
 * Everything we persist about one puzzle.
 * Sets are kept as plain string sets.
 */
@Serializable
data class PuzzleProgress(
    val puzzleId: String,
    val discovered: Set<String> = emptySet(),
    val rareFound: Set<String> = emptySet(),
    val completions: Int = 0,
    val best: PuzzleResult? = null,
    val attemptsStarted: Int = 0,
    val restarts: Int = 0,
    val lastPlayedAt: Long = 0L,
)
