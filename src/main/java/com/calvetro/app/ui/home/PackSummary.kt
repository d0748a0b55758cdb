/*
 * Wraps a pack with its solved count and unlock flag, and derives the pack size, whether it is
 * complete and its difficulty range.
 */
package com.calvetro.app.ui.home

import com.calvetro.app.data.Pack

internal class PackSummary(
    val pack: Pack,
    val solved: Int,
    val unlocked: Boolean,
    val solvesToUnlockNext: Int,
) {
    val size: Int get() = pack.puzzles.size
    val complete: Boolean get() = solved == size
    val difficulties: String
        get() {
            // Lowercases the enum name and capitalizes its first letter, so HARD becomes Hard; the
            // pack needs at least one puzzle.
            val min = pack.puzzles.minOf { it.difficulty }
                .name.lowercase().replaceFirstChar { it.uppercase() }
            val max = pack.puzzles.maxOf { it.difficulty }
                .name.lowercase().replaceFirstChar { it.uppercase() }
            return "$min to $max"
        }
}
