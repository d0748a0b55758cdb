/*
 * Pairs a puzzle with its progress and an optional attempt, which may be null.
 */
package com.calvetro.app.ui.home

import com.calvetro.app.data.PuzzleProgress
import calvetro.engine.Attempt
import calvetro.engine.Puzzle

internal class PackRow(
    val puzzle: Puzzle,
    val progress: PuzzleProgress,
    val attempt: Attempt?,
)
