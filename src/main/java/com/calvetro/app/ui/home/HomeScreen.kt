/*
 * Builds the home hub from a HomeState snapshot that homeState reads from the repository. The
 * snapshot is read again on every ON_RESUME, through a lifecycle observer, and once more after the
 * background challenge refresh. Today's daily, the last puzzle and the unseen count are remembered
 * with state as their key, so they are read again only when a new snapshot is assigned. The
 * LazyColumn shows the title with the treasury, then challenges and settings, an optional Continue
 * button, the dailies, and the packs.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.calvetro.app.R
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.theme.Fw

/**
 * The hub: today's daily and the earlier ones, the packs, the treasury, challenges, settings and
 * a way back into the last puzzle played. Everything is read again each time the screen resumes.
 */
@Composable
fun HomeScreen(
    repository: Repository,
    onPuzzle: (String) -> Unit,
    onPacks: () -> Unit,
    onPack: (Int) -> Unit,
    onChallenges: () -> Unit,
    onSettings: () -> Unit,
) {
    // The first snapshot is read during composition, before any effect runs.
    var state by remember { mutableStateOf(homeState(repository)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is added when the effect starts, and the LifecycleObserverDisposable is
    // returned as the effect's result, the part Compose runs when the effect leaves or the
    // lifecycle changes.
    DisposableEffect(lifecycle) {
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME, so the
        // state is also read again just after the first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) state = homeState(repository)
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // New challenges from the server show in the unseen count; offline the saved list stays.
    LaunchedEffect(Unit) {
        // Failures are swallowed, and the state is read again whether or not the refresh worked,
        // so offline the saved challenges stay in the count.
        runCatching { repository.refreshChallenges() }
        state = homeState(repository)
    }
    // Keyed on state, so each resume or refresh also rechecks which daily is today's.
    val today = remember(state) { repository.todaysDaily() }
    // Null when no puzzle was played yet or its id no longer resolves; the Continue button is then
    // left out.
    val last = remember(state) { repository.store.settings().lastPuzzleId?.let { repository.puzzle(it) } }
    val unseen = remember(state) { repository.unseenChallenges() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Fw.night).statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("CALVETRO", color = Fw.goldBright, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                Image(painterResource(R.drawable.coin_gold_base), contentDescription = "Treasury", modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(6.dp))
                // The total comes from the snapshot, so a change shows only after the next resume
                // or refresh.
                Text("${state.treasury}", color = Fw.gold, fontWeight = FontWeight.Bold)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.weight(1f).background(Fw.nightRaised, RoundedCornerShape(16.dp)).clickable(onClick = onChallenges).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Challenges", color = Fw.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The count shows only when at least one challenge is unseen.
                    if (unseen > 0) Text("$unseen new", color = Fw.goldBright, fontWeight = FontWeight.Bold)
                }
                Text(
                    "Settings",
                    color = Fw.text,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.background(Fw.nightRaised, RoundedCornerShape(16.dp)).clickable(onClick = onSettings).padding(16.dp),
                )
            }
        }
        // The Continue item is added only when there is a last puzzle, so the list's item count
        // changes with it.
        last?.let { p ->
            item {
                GoldButton("Continue: ${puzzleTitle(p, repository.packOf(p.id)?.name)}") { onPuzzle(p.id) }
            }
        }
        item {
            Spacer(Modifier.height(8.dp))
            SectionHeader("Daily puzzles")
            // When there is no daily for today, a note replaces the button; the earlier dailies
            // below still show.
            if (today != null) GoldButton("Play today's daily") { onPuzzle(today.id) }
            else Text("No daily puzzle today.", color = Fw.textDim, fontSize = 14.sp)
        }
        // Daily rows are keyed by puzzle id, so a re-read snapshot keeps each row's identity.
        items(
            state.rows.size,
            key = PackRowsKey({ it.puzzle.id }, state.rows),
            contentType = PackRowsContentType(PackRowsNoContentType, state.rows),
        ) { PackRowsItemContent(state.rows, onPuzzle)(this, it) }
        item {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionHeader("Packs", Modifier.weight(1f))
                TextButton(onClick = onPacks) { Text("All packs", color = Fw.cyan) }
            }
        }
        // Pack summaries are keyed by pack index, which must be unique among the packs shown.
        items(
            state.packs.size,
            key = PackSummariesKey({ it.pack.index }, state.packs),
            contentType = PackSummariesContentType(PackSummariesNoContentType, state.packs),
        ) { PackSummariesItemContent(state.packs, state.packs, onPack)(this, it) }
    }
}

/** Reads the home screen's state from the repository: dailies, pack summaries, treasury, challenges. */
private fun homeState(repository: Repository) = HomeState(
    rows = repository.dailies().map { packRow(repository, it) },
    packs = packSummaries(repository),
    treasury = repository.treasuryTotal(),
    challenges = repository.challenges(),
)

/** The gold, full-width call to action of SignInScreen. */
@Composable
internal fun GoldButton(text: String, onClick: () -> Unit) {
    // Shape 50 rounds the corners by half the height, making a pill 52 dp tall that fills the
    // width.
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = Fw.gold, contentColor = Fw.night),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}
