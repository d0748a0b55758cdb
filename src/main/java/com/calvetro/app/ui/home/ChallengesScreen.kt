/*
 * Shows the player's challenges grouped into sections. A LaunchedEffect keyed on a reload counter
 * calls challengeList, which tries the server and falls back to the saved list. It then marks
 * challenges seen, sorts them and gives the first row of each section a header. bucket maps each
 * outcome to a section index, which also indexes sectionTitles. ChallengeCard draws one row, and
 * the send dialog bumps the counter so the list loads again.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.data.ChallengeOutcome
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.labelCaps

import calvetro.engine.PuzzleResult

/**
 * The player's challenges in sections by outcome, newest first in each; offline it shows the
 * saved list. Opening it marks incoming challenges seen.
 */
@Composable
fun ChallengesScreen(repository: Repository, onBack: () -> Unit, onPlay: (String) -> Unit) {
    // Null until the first load ends, so neither the offline note nor "No challenges yet." shows
    // while loading.
    var list by remember { mutableStateOf<ChallengeList?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Bumped by a delete or a sent challenge, which loads the list again.
    val reload = remember { mutableIntStateOf(0) }
    // Handed with reload to each row's item content.
    val scope = rememberCoroutineScope()
    // Read once per screen; "You" stands in the card text when no account is stored.
    val you = remember { repository.account()?.username ?: "You" }
    // Each change of the counter restarts the effect, cancelling any load still running and
    // starting a new one.
    LaunchedEffect(reload.intValue) { list = challengeList(repository) }

    Column(Modifier.fillMaxSize().background(Fw.night).statusBarsPadding().navigationBarsPadding()) {
        BackBar("Challenges", onBack)
        Column(Modifier.padding(horizontal = 24.dp)) {
            GoldButton("Challenge a friend") { sending = true }
            // Shown only after a load in which the server refresh failed.
            list?.takeIf { it.offline }?.let {
                Text("Offline: showing your saved challenges.", color = Fw.goldBright, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
            list?.takeIf { it.rows.isEmpty() }?.let {
                Text("No challenges yet.", color = Fw.textDim, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Empty until loaded, so the list shows no rows instead of waiting on null.
        val rows = list?.rows.orEmpty()
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                rows.size,
                key = ChallengesScreenItemKey({ it.challenge.id }, rows),
                contentType = ChallengesScreenContentType(ChallengesScreenNoContentType, rows),
            ) { ChallengeItemContent(rows, you, onPlay, scope, repository, reload)(this, it) }
        }
    }
    // The dialog gets no puzzle, so it shows its picker, and a sent challenge bumps reload to
    // fetch the list again.
    if (sending) ChallengeDialog(repository, null, { sending = false }, { reload.intValue++ })
}

/** Sections, in the order [bucket] gives. */
private val sectionTitles = listOf("Your turn", "Waiting for them", "Finished")

/** The section of an outcome: the player's move first, then theirs, then finished ones. */
internal fun bucket(outcome: ChallengeOutcome): Int = when (outcome) {
    // The index is used for sectionTitles, so every outcome must map to 0, 1 or 2.
    ChallengeOutcome.YOUR_TURN -> 0
    ChallengeOutcome.WAITING -> 1
    ChallengeOutcome.WON, ChallengeOutcome.LOST, ChallengeOutcome.DRAW -> 2
}

/** Loads the challenges from the server, or the saved ones when it can't be reached, then marks them seen. */
private suspend fun challengeList(repository: Repository): ChallengeList {
    // Any exception from the refresh becomes null, which selects the saved list and marks the
    // result offline.
    val fresh = runCatching { repository.refreshChallenges() }.getOrNull()
    // A failure to mark challenges seen is ignored. The rows below come from the list fetched
    // before this call, so NEW badges still show on this load.
    runCatching { repository.markChallengesSeen() }
    // The header step assumes that, after this sort, rows of one section sit together; otherwise a
    // section's header would appear more than once.
    val sorted = (fresh ?: repository.challenges()).sortedWith(CreatedAtDescendingComparator(ChallengeBucketComparator()))
    val rows = sorted.mapIndexed { i, c ->
        val puzzle = repository.puzzle(c.puzzleId)
        // The first row of each section carries its header.
        val header = sectionTitles[bucket(c.outcome)].takeIf { i == 0 || bucket(sorted[i - 1].outcome) != bucket(c.outcome) }
        // The puzzle is null when its id is not in the repository; then the pack name is null too
        // and the card hides Play.
        ChallengeRow(c, puzzle, puzzle?.let { repository.packOf(it.id)?.name }, header)
    }
    // Offline is true only when the refresh threw.
    return ChallengeList(rows, offline = fresh == null)
}

/** A section's label, in the caps of SignInScreen's field labels. */
@Composable
internal fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), color = Fw.cyan, style = labelCaps, modifier = modifier.padding(vertical = 6.dp))
}

/** One challenge: the puzzle, who sent it to whom, both bests, its outcome, play and delete. */
@Composable
internal fun ChallengeCard(row: ChallengeRow, you: String, openPuzzle: () -> Unit, delete: () -> Unit) {
    val c = row.challenge
    // A missing result reads "not solved yet", otherwise its move count, for example "7 moves".
    fun best(r: PuzzleResult?) = r?.let { "${it.moves} moves" } ?: "not solved yet"
    Column(Modifier.fillMaxWidth().background(Fw.nightRaised, RoundedCornerShape(16.dp)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.title, color = Fw.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The badge marks only incoming challenges not yet seen; outgoing ones never show it.
            if (!c.outgoing && !c.seen) Text("NEW", color = Fw.goldBright, style = labelCaps)
        }
        // The wording depends on who sent the challenge.
        Text(if (c.outgoing) "$you challenged ${c.opponent}" else "${c.opponent} challenged $you", color = Fw.textDim, fontSize = 13.sp)
        Text("You: ${best(c.yourBest)} · ${c.opponent}: ${best(c.theirBest)}", color = Fw.text, fontSize = 13.sp)
        Text(
            when (c.outcome) {
                ChallengeOutcome.YOUR_TURN -> "Your turn"
                ChallengeOutcome.WAITING -> "Waiting for ${c.opponent}"
                ChallengeOutcome.WON -> "You won"
                ChallengeOutcome.LOST -> "You lost"
                ChallengeOutcome.DRAW -> "A draw"
            },
            color = when (c.outcome) {
                ChallengeOutcome.WON -> Fw.success
                ChallengeOutcome.LOST -> Fw.danger
                else -> Fw.gold
            },
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
        Row {
            // Play is offered only when the challenge's puzzle was found; Delete is always there.
            if (row.puzzle != null) TextButton(onClick = openPuzzle) { Text("Play", color = Fw.cyan) }
            TextButton(onClick = delete) { Text("Delete", color = Fw.danger) }
        }
    }
}
