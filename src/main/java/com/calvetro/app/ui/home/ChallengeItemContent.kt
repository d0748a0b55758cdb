/*
 * Renders one row of a lazy challenge list as a column with an optional section header above its
 * challenge card. The object is built once with the full row list, the viewer name and the shared
 * callbacks, then invoked per index. It wraps the open and delete handlers in remembered objects,
 * so they are rebuilt only when their keys change.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import com.calvetro.app.data.Repository

import kotlinx.coroutines.CoroutineScope

internal class ChallengeItemContent(
    private val items: List<ChallengeRow>,
    private val you: String,
    private val onOpenPuzzle: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: Repository,
    private val reloadState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]
        // Single combined cell: the section label sits above the card as
        // part of the same item.
        Column {
            row.header?.let { SectionHeader(it) }
            // Keyed on the row, so each row keeps its own click handler across recompositions.
            val openPuzzle = remember(onOpenPuzzle, row) {
                OpenPuzzleClick(onOpenPuzzle, row)
            }
            val delete = remember(coroutineScope, repository, row) {
                ChallengesScreenDeleteAction(
                    coroutineScope,
                    repository,
                    row,
                    reloadState
                )
            }
            ChallengeCard(row, you, openPuzzle, delete)
        }
    }
}
