package com.calvetro.app.ui.home

import com.calvetro.app.data.Challenge
import calvetro.engine.Puzzle

/** One row's resolved state. */
internal class ChallengeRow(
    val challenge: Challenge,
    /** Null when the puzzle isn't available in this version. */
    val puzzle: Puzzle?,
    packName: String?,
    val header: String?,
) {
    /**
     * A null puzzle falls back to a fixed title; packName is used only here and isn't stored.
     */
    val title = puzzle?.let { puzzleTitle(it, packName) }
        ?: "A puzzle from another version"
}
