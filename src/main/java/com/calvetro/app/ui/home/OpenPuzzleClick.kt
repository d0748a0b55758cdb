/*
 * Click handler that opens the puzzle named by the row challenge's puzzleId.
 */
package com.calvetro.app.ui.home

internal class OpenPuzzleClick(
    private val onOpenPuzzle: (String) -> Unit,
    private val row: ChallengeRow
) : () -> Unit {
    override fun invoke() {
        onOpenPuzzle(row.challenge.puzzleId)
    }
}
