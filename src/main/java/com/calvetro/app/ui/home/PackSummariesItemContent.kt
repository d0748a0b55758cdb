package com.calvetro.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Draws the pack card at an index, next to the summary of the pack before it;
// clicking opens the pack only when it is unlocked.
internal class PackSummariesItemContent(
    private val items: List<PackSummary>,
    private val packs: List<PackSummary>,
    private val onOpenPack: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index]
        // With pack.index 3 this reads packs[1]. An index of 1 or less, or past the end, gives
        // null.
        val previousPack = packs.getOrNull(summary.pack.index - 2)
        PackCard(
            summary = summary,
            previousPack = previousPack,
            onClick = {
                if (summary.unlocked) {
                    onOpenPack(summary.pack.index)
                }
            },
        )
    }
}
