/*
 * Compose panels for the puzzle screen: a bottom-sheet wrapper, a move log, a Word Book of found
 * words grouped by length, and a solved overlay with stats, action buttons and falling confetti.
 * Each panel reads from the PuzzleUi it is given and reports user actions only through its
 * callbacks. The only local state is remembered interaction sources, scroll state and the confetti
 * particles. SolvedOverlay draws nothing until ui.result is set, and PuzzleSheet wraps whatever
 * composable content it is passed under a title bar.
 */
package com.calvetro.app.ui.puzzle

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.R
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.cinzel
import com.calvetro.app.ui.theme.labelCaps

import calvetro.engine.PuzzleType

import kotlin.math.sin
import kotlin.random.Random

/**
 * Bottom-sheet modal with a title row, a close button and the given content.
 */
@Composable
fun PuzzleSheet(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Full-screen scrim that calls onClose when tapped outside the sheet; indication = null
    // suppresses the ripple on the dimmed backdrop.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        // The sheet takes 72% of the height. Its empty clickable consumes taps inside the sheet,
        // so they never reach the scrim's onClose; without it, any tap on the content would
        // dismiss the sheet.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.72f)
                .background(Fw.nightRaised, shape)
                .border(1.dp, Fw.line, shape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the remaining width, which pushes the close
                // button to the row's end.
                Text(title, style = MaterialTheme.typography.headlineSmall, color = Fw.gold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Fw.text)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Content is invoked inside the Column, so whatever it emits is stacked below the
            // header and spacer.
            content()
        }
    }
}

@Composable
fun WordLogContent(ui: PuzzleUi) {
    val log = ui.attempt.log
    // With an empty log, a placeholder is shown and the LazyColumn is skipped entirely.
    if (log.isEmpty()) {
        Text("No moves yet this attempt.", color = Fw.textDim)
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Item keys come from the lambda mapping each entry to entry.index, and LazyColumn
        // requires those keys to be unique across the log. Content types come from
        // WordLogItemTypeLambda.
        items(log.size, WordLogKeyLambda({ _, entry -> entry.index }, log), WordLogItemTypeLambda(log)) { i ->
            Row(Modifier.fillMaxWidth().background(Fw.panel, RoundedCornerShape(10.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Row contents are produced by WordLogItemLambda(log), called with the item scope
                // and the item position i.
                WordLogItemLambda(log)(this@items, i)
            }
        }
    }
}

/**
 * The Word Book: for each word length, how many of the puzzle's everyday words
 * ([ui.puzzle.wordBook]) the player has found ([ui.discovered]), followed by
 * the rare finds of this attempt ([ui.rareFound]).
 */
@Composable
fun WordBookContent(ui: PuzzleUi) {
    // Pairs of word length to the total number of Word Book words of that length; the loop below
    // follows this collection's iteration order.
    val byLength = ui.puzzle.wordBookCountsByLength()
    // Only words from the Word Book count here; rare finds are shown
    // separately below (RareFindsSection).
    val found = ui.discovered.filter { it in ui.puzzle.wordBook }
    val totalCommon = ui.puzzle.wordBook.size
    // Grouping by length and summing the group sizes yields the count of discovered words that
    // belong to the Word Book.
    val foundCommon = found.groupBy { it.length }.values.sumOf { it.size }

    Text(
        "Everyday words · $foundCommon of $totalCommon found",
        color = Fw.textDim,
    )
    Spacer(Modifier.height(12.dp))

    // The everyday list and the rare-finds section scroll together.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Each length section shows its header, chips for the words found so far and a reminder of
        // how many remain, followed by a spacer.
        for ((len, total) in byLength) {
            val have = found.filter { it.length == len }.sorted()
            // For example, total 12 with 9 found shows "9 / 12" and "3 words still undiscovered".
            // With missing 0 the header gains a check mark and the success colour.
            val missing = total - have.size
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$len Letters", style = MaterialTheme.typography.titleMedium,
                    color = Fw.text, modifier = Modifier.weight(1f))
                Text(
                    "${if (missing == 0) "✓ " else ""}${have.size} / $total",
                    color = if (missing == 0) Fw.success else Fw.textDim,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Chips are drawn only when at least one word of this length is found, sorted
            // alphabetically.
            if (have.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(top = 6.dp)) {
                    for (w in have) {
                        Text(
                            w, color = Fw.gold, fontWeight = FontWeight.Bold, fontFamily = cinzel,
                            modifier = Modifier
                                .background(Fw.panel, RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }
            }
            if (missing > 0) {
                // Singular for exactly one, plural otherwise: "1 word" and "2 words".
                Text("$missing word${if (missing == 1) "" else "s"} still undiscovered",
                    color = Fw.cyan, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(18.dp))
        }

        // A one-dp line separates the everyday list from the rare finds. Both sit inside the same
        // scrolling column.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Fw.line))
        Spacer(Modifier.height(14.dp))
        RareFindsSection(ui.rareFound)
        Spacer(Modifier.height(24.dp))
    }
}

// ─── Solved overlay ──────────────────────────────────────────────────────────

@Composable
fun SolvedOverlay(
    ui: PuzzleUi,
    onRetry: () -> Unit,
    onNextPuzzle: (() -> Unit)?,
    onBackHome: () -> Unit,
    onChallenge: () -> Unit,
) {
    // Without a result the overlay renders nothing, so it can be composed unconditionally and
    // appears only once a result exists.
    val result = ui.result ?: return
    val puzzle = ui.puzzle

    // The no-op click swallows taps so the puzzle underneath cannot be touched. Unlike
    // PuzzleSheet, tapping the backdrop does not dismiss it; only the buttons leave.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // Confetti is drawn first inside the Box, so the result card is layered on top of it.
        GoldConfetti()
        val shape = RoundedCornerShape(28.dp)
        Column(
            Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(Fw.nightRaised, shape)
                .border(1.5.dp, Fw.gold.copy(alpha = 0.6f), shape)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Optimal takes precedence over clean. When neither flag is set, there is no badge
            // image and the label is just "Solved".
            val (badge, badgeLabel) = when {
                result.optimalSolve -> R.drawable.badge_optimal_solve to "Optimal Solve"
                result.cleanSolve -> R.drawable.badge_clean_solve to "Clean Solve"
                else -> null to "Solved"
            }
            // Daily puzzles get an extra small badge and caption above the main heading.
            if (puzzle.type == PuzzleType.DAILY) {
                Image(
                    painterResource(R.drawable.badge_daily),
                    contentDescription = "Daily",
                    modifier = Modifier.size(44.dp),
                )
                Text("DAILY COMPLETE", style = labelCaps, color = Fw.gold)
            }
            Text("SOLVED", style = MaterialTheme.typography.displaySmall, color = Fw.goldBright)
            Spacer(Modifier.height(8.dp))
            // The badge image is drawn only for optimal or clean solves, but the label text is
            // always shown.
            if (badge != null) {
                Image(painterResource(badge), contentDescription = badgeLabel,
                    modifier = Modifier.size(96.dp))
            }
            Text(badgeLabel, style = MaterialTheme.typography.titleMedium, color = Fw.text)
            if (ui.isNewBest) {
                Text("New personal best!", color = Fw.cyan, fontSize = 13.sp)
            }
            // Show the active twist's label.
            puzzle.twist?.let {
                Text("Twist: ${it.label}", color = Fw.goldBright, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }

            Spacer(Modifier.height(16.dp))
            StatRow("Moves", "${result.moves}")
            StatRow("Optimal", "${puzzle.optimalMoves}")
            // One heart per remaining life, e.g. 3 gives "❤❤❤". Zero lives yields an empty string,
            // which is replaced by a dash.
            StatRow("Lives", "❤".repeat(result.livesRemaining).ifEmpty { "—" })
            StatRow("Force Flips", "${result.forceFlips}")
            StatRow("Hints", "${result.hintsUsed}")
            // This reads the attempt's move count from ui.attempt, while the "Moves" row above
            // reads result.moves.
            StatRow("Words played", "${ui.attempt.moves}")
            StatRow("Words found", "${result.discoveredWordCount} / ${result.wordBookCount}")
            // Integer percentage, truncated: 7 of 9 found gives 700 / 9 = 77. A Word Book count of
            // zero shows 0% instead of dividing by zero.
            val pct = if (result.wordBookCount == 0) 0 else result.discoveredWordCount * 100 / result.wordBookCount
            StatRow("Word Book", "$pct%")
            StatRow("Rare finds", "${ui.rareFound.size}")

            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onRetry) { Text("Retry") }
                // The Next Puzzle button appears only when a callback is supplied; passing null
                // leaves Retry alone in the row.
                onNextPuzzle?.let {
                    Button(onClick = it, colors = ButtonDefaults.buttonColors(
                        containerColor = Fw.gold, contentColor = Fw.night)) { Text("Next Puzzle") }
                }
            }
            Spacer(Modifier.height(4.dp))
            OutlinedButton(onClick = onChallenge, modifier = Modifier.fillMaxWidth()) {
                Text("Challenge a Friend")
            }
            TextButton(onClick = onBackHome, modifier = Modifier.padding(top = 4.dp)) {
                Text("Back to Menu", color = Fw.textDim)
            }
        }
    }
}

/**
 * The label takes all spare width through weight(1f), so the value sits flush against the right
 * edge.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start) {
        Text(label, color = Fw.textDim, modifier = Modifier.weight(1f))
        Text(value, color = Fw.text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

/**
 * Each particle is a Triple of horizontal fraction, starting vertical fraction and speed; the
 * speed is Random.nextFloat() + 0.5, so it ranges from 0.5 to 1.5. The list is remembered, so
 * positions stay fixed across recompositions.
 */
@Composable
private fun GoldConfetti() {
    // Gold particles falling and swaying, driven by an infinite repeatable animation.
    val particles = remember { List(40) { Triple(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() + 0.5f) } }
    // t rises linearly from 0 to 1 over 4200 ms, then restarts at 0. Each frame that reads t
    // redraws the canvas.
    val transition = rememberInfiniteTransition(label = "confetti")
    val t by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4200), RepeatMode.Restart),
        label = "t",
    )
    Canvas(Modifier.fillMaxSize()) {
        particles.forEachIndexed { i, (xr, yr, speed) ->
            val x = xr * size.width
            // A particle falls speed screen-heights per cycle and wraps to the top through % 1.
            // For example, yr 0.8, speed 1.2 and t 0.5 give 0.8 + 0.6 = 1.4, which lands at 0.4 of
            // the height.
            val y = ((yr + t * speed) % 1f) * size.height
            // Horizontal sway of up to 18 px with one sine period per animation cycle. Adding the
            // index offsets each particle's phase, so the particles do not sway in unison.
            val sway = sin((t * 2 * Math.PI + i).toFloat()) * 18f
            drawCircle(
                color = (if (i % 3 == 0) Fw.cyan else Fw.goldBright).copy(alpha = 0.7f),
                radius = 3.5f + (i % 4),
                center = Offset(x + sway, y),
            )
        }
    }
}
