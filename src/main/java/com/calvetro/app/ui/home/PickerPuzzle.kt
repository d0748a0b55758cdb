package com.calvetro.app.ui.home

import calvetro.engine.Puzzle

/** A puzzle shown in the picker, with the name of its pack. */
internal class PickerPuzzle(
    val puzzle: Puzzle,
    val packName: String?,
    /** Whether this puzzle has been solved. */
    val solved: Boolean,
    /** When this puzzle was last played. */
    val lastPlayedAt: Long,
)
