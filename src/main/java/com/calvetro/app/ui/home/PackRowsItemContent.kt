package com.calvetro.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Draws the pack row at an index; clicking it opens its puzzle.
internal class PackRowsItemContent(
    private val items: List<PackRow>,
    private val onOpenPuzzle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row is captured here, so the click opens this row's puzzle even after recomposition.
        val pr = items[index]
        // Only the puzzle id is passed to onOpenPuzzle.
        PackItem(
            pr = pr,
            onClick = { onOpenPuzzle(pr.puzzle.id) },
        )
    }
}
