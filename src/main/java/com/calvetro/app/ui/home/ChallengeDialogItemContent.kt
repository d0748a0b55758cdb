/*
 * Draws the puzzle option at a list index and marks it selected when its puzzle id equals the
 * shared chosen state. Clicking the option writes that id into chosen, so at most one option
 * matches at a time.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Item content for the puzzle picker: one selectable option per puzzle. */
internal class ChallengeDialogItemContent(
    private val items: List<PickerPuzzle>,
    private val chosen: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val selected = chosen.value == option.puzzle.id
        // Remembered per option so that the click lambda keeps its identity across recompositions
        // until the option changes.
        val onClick = remember(option) { { chosen.value = option.puzzle.id } }
        PuzzleOption(
            option,
            selected,
            onClick
        )
    }
}
