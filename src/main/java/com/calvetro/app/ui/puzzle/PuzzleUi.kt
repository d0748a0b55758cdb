package com.calvetro.app.ui.puzzle

import com.calvetro.app.data.InputMode
import calvetro.engine.Attempt
import calvetro.engine.Hint
import calvetro.engine.Puzzle
import calvetro.engine.PuzzleResult

/** Everything the puzzle screen renders. */
data class PuzzleUi(
    val puzzle: Puzzle,
    val packName: String? = null,
    val attempt: Attempt,
    val inputMode: InputMode,
    /** Words discovered so far. */
    val discovered: Set<String>,
    /**
     * [selection] = coin ids in tap order; [flipOrder] = tap order of the flipped
     * coins; [forceFlipMode] forces flip mode.
     */
    val selection: List<Int> = emptyList(),
    val feedback: WordFeedback? = null,
    val hint: Hint? = null,
    val forceFlipMode: Boolean = false,
    val flipOrder: Map<Int, Int> = emptyMap(),
    val sheet: Sheet? = null,
    val confirmRestart: Boolean = false,
    /** Optional note shown to the player. */
    val notice: String? = null,
    /** A pending suggestion offer; its [SuggestionOffer.state] tracks the submission. */
    val suggestion: SuggestionOffer? = null,
    val result: PuzzleResult? = null,
    val isNewBest: Boolean = false,
    val showReverse: Boolean = false,
    /** Rare words found in this puzzle. */
    val rareFound: Set<String> = emptySet(),
    val treasury: Int = 0,
) {
    /** Number of discovered words that are in the puzzle's word book. */
    val wordBookFound: Int get() = discovered.count { it in puzzle.wordBook }
    /**
     * Derived on every read from attempt.faces rather than stored, so it always matches the
     * current attempt; body properties stay out of equals and copy.
     */
    val mask: Int get() = puzzle.coinSet.parseFaces(attempt.faces)
    /**
     * Spells the selection in tap order under the current mask, so any change to selection or
     * faces shows here on the next read.
     */
    val currentWord: String get() = puzzle.coinSet.spell(mask, selection)
}
