/*
 * Shows one pack's puzzles as tappable rows with each puzzle's solve status, re-sorted whenever
 * the player picks another sort choice. PackScreen loads the pack once, then builds a PackRow for
 * every puzzle through packRow, which reads its progress and saved attempt from the repository
 * store. The rows are sorted and handed to a lazy list, which draws each one with PackItem.
 * puzzleTitle and Choice are internal helpers that other screens in this package can use too.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.data.Repository
import com.calvetro.app.ui.puzzle.DifficultyChip
import com.calvetro.app.ui.puzzle.TwistChip
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.labelCaps

import calvetro.engine.Puzzle
import calvetro.engine.PuzzleType

/** A pack's puzzles with their progress, sorted by the chosen [SortBy]. */
@Composable
fun PackScreen(repository: Repository, packId: Int, onBack: () -> Unit, onPlay: (String) -> Unit) {
    // Sorting starts by puzzle number; this state lives only while the screen stays in the
    // composition.
    var sortBy by remember { mutableStateOf(SortBy.NUMBER) }
    val pack = remember { repository.pack(packId) }
    // Keyed on sortBy, so each sort change reads progress and attempts from the store again and
    // rebuilds every row, not just the order.
    val rows = remember(sortBy) {
        // An unknown packId gives a null pack, which leaves the list empty and the title at the
        // "Pack" fallback.
        val all = pack?.puzzles.orEmpty().map { packRow(repository, it) }
        // sortedBy is stable, so ties keep pack order: two puzzles with 5 coins each stay in the
        // order the pack lists them.
        when (sortBy) {
            SortBy.NUMBER -> all.sortedBy { it.puzzle.number }
            SortBy.DIFFICULTY -> all.sortedBy { it.puzzle.difficulty }
            SortBy.COINS -> all.sortedBy { it.puzzle.coins.size }
        }
    }
    // The status and navigation bar paddings keep the content clear of the system bars on an
    // edge-to-edge layout.
    Column(Modifier.fillMaxSize().background(Fw.night).statusBarsPadding().navigationBarsPadding()) {
        BackBar(pack?.name ?: "Pack", onBack)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("SORT", color = Fw.cyan, style = labelCaps)
            // A spacer comes before every choice, so the first pill is also set 8dp away from the
            // SORT label.
            SortBy.entries.forEach { Spacer(Modifier.width(8.dp)); Choice(it.label, it == sortBy) { sortBy = it } }
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Item keys come from each row's puzzle id, so Compose can keep an item's state with
            // the same puzzle when the rows are reordered.
            items(
                rows.size,
                key = PackRowsKey({ it.puzzle.id }, rows),
                contentType = PackRowsContentType(PackRowsNoContentType, rows),
            ) { PackRowsItemContent(rows, onPlay)(this, it) }
        }
    }
}

/** One puzzle: its title, difficulty, coins and twist, and how far the player got. */
@Composable
internal fun PackItem(pr: PackRow, onClick: () -> Unit) {
    // best can be null even for a solved puzzle; the status line then reads just "Solved".
    val best = pr.progress.best
    // Branch order matters: one completion shows "Solved", even if a newer unfinished attempt
    // exists. For example, 1 completion with a best of 4 moves reads "Solved · best 4 moves".
    val status = when {
        pr.progress.completions > 0 -> "Solved" + (best?.let { " · best ${it.moves} moves" } ?: "")
        // An unsolved attempt with an empty log still counts as "Not played", so a puzzle that was
        // opened but had no moves made shows no progress.
        pr.attempt != null && !pr.attempt.solved && pr.attempt.log.isNotEmpty() -> "In progress · ${pr.attempt.moves} moves"
        else -> "Not played"
    }
    Column(
        Modifier.fillMaxWidth()
            .background(Fw.nightRaised, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // Passing no pack name makes the title "Daily N" for a daily and "Puzzle N" otherwise.
        Text(puzzleTitle(pr.puzzle, null), color = Fw.text, style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            DifficultyChip(pr.puzzle.difficulty)
            Spacer(Modifier.width(8.dp))
            Text("${pr.puzzle.coins.size} coins", color = Fw.textDim, fontSize = 13.sp)
            // The twist chip and the spacer before it appear only when the puzzle has a twist.
            pr.puzzle.twist?.let { Spacer(Modifier.width(8.dp)); TwistChip(it) }
        }
        // Only solved puzzles get the success colour; both other states are dimmed.
        Text(status, color = if (pr.progress.completions > 0) Fw.success else Fw.textDim, fontSize = 13.sp)
    }
}

/** A puzzle with its stored progress and saved attempt. */
internal fun packRow(repository: Repository, puzzle: Puzzle) =
    PackRow(puzzle, repository.store.progress(puzzle.id), repository.store.attempt(puzzle.id))

/** A puzzle's name: the daily's date number, else its pack and number. */
internal fun puzzleTitle(puzzle: Puzzle, packName: String?): String = when {
    // The daily test comes first, so a daily never gets a pack name even when one is passed in.
    puzzle.type == PuzzleType.DAILY -> "Daily ${puzzle.displayNumber}"
    packName != null -> "$packName · ${puzzle.displayNumber}"
    else -> "Puzzle ${puzzle.displayNumber}"
}

/** A pill that shows one choice of several; the chosen one is gold. */
@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds the corners by 50 percent, which makes the pill ends fully
    // round. The same shape is used for the fill and the border so that they line up.
    Text(
        label,
        color = if (selected) Fw.night else Fw.text,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier
            .background(if (selected) Fw.gold else Fw.nightRaised, RoundedCornerShape(50))
            .border(1.dp, if (selected) Fw.gold else Fw.line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
