/*
 * Renders the puzzle screen in Compose from the view model's `ui` flow: a top bar, the word line,
 * a message line, the board, a toolbar, and overlays stacked above them. Nearly every user action
 * is forwarded to a `PuzzleViewModel` method; the screen keeps only presentation state. A coin
 * placeholder shows until the first non-null state arrives. Screen-local state records where the
 * word line and treasury chip sit, so a rare new word can fly between them. It also keeps the last
 * sheet on screen while that sheet fades out, and holds back the solved overlay until the coin
 * flips have had time to play.
 */
package com.calvetro.app.ui.puzzle

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetro.app.R
import com.calvetro.app.data.InputMode
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.home.ChallengeDialog
import com.calvetro.app.ui.home.puzzleTitle
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.FwIcons
import com.calvetro.app.ui.theme.cinzel
import com.calvetro.app.ui.theme.labelCaps
import calvetro.engine.Difficulty
import calvetro.engine.Hint
import calvetro.engine.SubmitResult
import calvetro.engine.Twist
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Shared by the live selection and by accepted or invalid feedback, so the word keeps the same
 * size and font whichever state is shown.
 */
private val wordStyle = TextStyle(
    fontSize = 34.sp, fontWeight = FontWeight.Black, fontFamily = cinzel,
    letterSpacing = 4.sp
)

/**
 * Calls `refreshSettings` once per entry and calls `clearFeedback` when it leaves composition or
 * `vm` changes. The system back press closes an open sheet first and only leaves the screen when
 * no sheet is showing.
 */
@Composable
fun PuzzleScreen(
    vm: PuzzleViewModel,
    repository: Repository,
    onBack: () -> Unit,
    onNext: (String) -> Unit
) {
    val uiState by vm.ui.collectAsState()
    // refresh settings once on entry
    LaunchedEffect(Unit) { vm.refreshSettings() }
    // Feedback belongs to the visit that gave it: leaving drops it, so a return replays no word.
    DisposableEffect(vm) { onDispose { vm.clearFeedback() } }
    // `uiState` is a delegated property and cannot be smart-cast, so it is copied to a local
    // `val`; after the null check below, `ui` is non-null for the rest of the function.
    val ui = uiState
    if (ui == null) {
        LoadingCoins()
        return
    }

    BackHandler { if (ui.sheet != null) vm.openSheet(null) else onBack() }
    // tracked positions for the mint-flight
    var topBarCenter by remember { mutableStateOf(Offset.Zero) }
    // The word line and treasury chip report their centres in root coordinates; both stay at
    // `Offset.Zero` until the first layout pass.
    var wordCenter by remember { mutableStateOf(Offset.Zero) }
    // Holds the accepted feedback whose flight is playing; it is null when no flight runs. Only
    // `MintFlight`'s completion callback resets it.
    var minting by remember { mutableStateOf<WordFeedback.Accepted?>(null) }
    // Keyed on the feedback token, so each new feedback is checked exactly once. Only a word that
    // is both rare and new starts a flight, and other feedback leaves a flight that is already
    // running alone.
    LaunchedEffect(ui.feedback?.token) {
        val fb = ui.feedback
        if (fb is WordFeedback.Accepted && fb.isRare && fb.isNew) minting = fb
    }

    Box(Modifier.fillMaxSize().background(Fw.night)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Passes the running flight's token as the treasury chip's `bumpKey`; this is null
            // while no flight is active.
            TopBar(ui, onBack, minting?.token) { topBarCenter = it }
            WordDisplay(ui) { wordCenter = it }
            MessageLine(ui, vm::dismissNotice, vm::suggestWord)
            // A cancelled trace throws away the selection, while a completed trace submits it.
            // Tapping works through `tapCoin` and then the explicit submit and cancel callbacks.
            Board(
                ui = ui,
                onTraceStart = vm::startTrace,
                onTraceEnter = vm::traceEnter,
                onTraceEnd = { cancelled -> if (cancelled) vm.clearSelection() else vm.submit() },
                onTap = vm::tapCoin,
                onForceFlip = vm::forceFlip,
                onSubmitTap = vm::submit,
                onCancelTap = vm::clearSelection,
                onToggleReverse = vm::toggleReverse,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 0.dp)
            )
            Toolbar(ui, vm)
        }

        // the mint-flight overlay (rare minted words)
        minting?.let { m ->
            MintFlight(m.word, wordCenter, topBarCenter, m.token) { minting = null }
        }

        // word log / word book sheet; keeps the last sheet while fading out
        var lastSheet by remember { mutableStateOf(ui.sheet) }
        // `lastSheet` is updated only while a sheet is open. While `ui.sheet` goes null and the
        // fade-out runs, the content keeps the sheet that is closing; the `WORD_LOG` fallback
        // covers the case where it was never set.
        if (ui.sheet != null) lastSheet = ui.sheet

        AnimatedVisibility(ui.sheet != null, enter = fadeIn(tween(150)), exit = fadeOut(tween(180))) {
            val sheet = lastSheet ?: Sheet.WORD_LOG
            PuzzleSheet(
                title = if (sheet == Sheet.WORD_LOG) "Word Log" else "Word Book",
                onClose = { vm.openSheet(null) }
            ) {
                if (sheet == Sheet.WORD_LOG) WordLogContent(ui) else WordBookContent(ui)
            }
        }

        // Closing the dialog by any route except "Start over" only calls `askRestart(false)` and
        // leaves the attempt as it is.
        if (ui.confirmRestart) {
            AlertDialog(
                onDismissRequest = { vm.askRestart(false) },
                confirmButton = {
                    TextButton(onClick = vm::restart) { Text("Start over") }
                },
                dismissButton = { TextButton(onClick = { vm.askRestart(false) }) { Text("Keep going") } },
                title = { Text("Start the puzzle over?") },
                text = { Text("This clears your moves and your word log, and your lives will refill.") },
                containerColor = Fw.panel
            )
        }

        // overlays driven by solved / result
        var showSolved by remember(ui.attempt.startedAt) { mutableStateOf(false) }
        // Keyed on both `solved` and `startedAt`, so a restart hides the overlay again. The delay
        // grows with the flip count: 12 flips give 12 × 70 + 650 = 1490 ms.
        LaunchedEffect(ui.attempt.solved, ui.attempt.startedAt) {
            showSolved = false
            if (ui.attempt.solved) {
                delay(ui.flipOrder.size * 70L + 650L)
                showSolved = true
            }
        }
        var showChallenge by remember { mutableStateOf(false) }
        // The overlay needs both the delay to have passed and a non-null `result`.
        AnimatedVisibility(showSolved && ui.result != null, enter = fadeIn(tween(300)), exit = fadeOut()) {
            // If there is no next puzzle, `onNextPuzzle` is passed as null rather than a no-op
            // lambda.
            val next = vm.nextPuzzleId()
            SolvedOverlay(
                ui = ui,
                onRetry = vm::restart,
                onNextPuzzle = next?.let { id -> { onNext(id) } },
                onBackHome = onBack,
                onChallenge = { showChallenge = true }
            )
        }

        if (showChallenge) {
            ChallengeDialog(repository, ui.puzzle.id, { showChallenge = false }, { })
        }
    }
}

@Composable
private fun LoadingCoins() {
    // A single gold coin image, centred on the night background.
    Box(Modifier.fillMaxSize().background(Fw.night), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.coin_gold_base),
            null, Modifier.size(72.dp)
        )
    }
}

/**
 * Shows the back button, title, difficulty, move count and an optional twist chip. The treasury
 * chip reports its centre so the mint flight has somewhere to land.
 */
@Composable
private fun TopBar(ui: PuzzleUi, onBack: () -> Unit, mintToken: Any?, onTopBarCenter: (Offset) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(FwIcons.back, "Back", tint = Fw.text) }
        Column(Modifier.weight(1f)) {
            Text(
                puzzleTitle(ui.puzzle, ui.packName),
                color = Fw.text,
                style = MaterialTheme.typography.titleLarge
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                DifficultyChip(ui.puzzle.difficulty)
                Spacer(Modifier.width(8.dp))
                Text("Moves ${ui.attempt.moves}", color = Fw.textDim, fontSize = 13.sp)
                ui.puzzle.twist?.let { twist ->
                    Spacer(Modifier.width(8.dp)); TwistChip(twist)
                }
            }
        }
        TreasuryChip(
            count = ui.treasury,
            bumpKey = mintToken,
            modifier = Modifier.onGloballyPositioned {
                // Centre = top-left position in the root plus half the size. A chip at (300, 40)
                // of size 80×32 reports (340, 56). This runs again on every layout pass.
                onTopBarCenter(
                    it.positionInRoot() + Offset(
                        it.size.width / 2f,
                        it.size.height / 2f
                    )
                )
            }
        )
        Spacer(Modifier.width(10.dp))
        Lives(ui.attempt.lives, ui.puzzle.startingLives)
        Spacer(Modifier.width(12.dp))
    }
}

/**
 * Shows the twist's label in upper case on a bright-gold pill.
 */
@Composable
fun TwistChip(t: Twist) {
    val label = t.label.uppercase()
    Text(
        label,
        modifier = Modifier
            .background(Fw.goldBright, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Fw.night, style = labelCaps.copy(fontSize = 10.sp)
    )
}

@Composable
fun DifficultyChip(d: Difficulty) {
    // The `when` expression has to cover every `Difficulty`, so adding a difficulty needs a new
    // branch here.
    val tint = when (d) {
        Difficulty.EASY -> Fw.easy
        Difficulty.MEDIUM -> Fw.medium
        Difficulty.HARD -> Fw.hard
        Difficulty.EXPERT -> Fw.expert
    }
    Text(
        d.name,
        modifier = Modifier
            .border(1.dp, tint.copy(alpha = 0.6f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tint, style = labelCaps.copy(fontSize = 10.sp)
    )
}

/**
 * Draws `max` hearts and fills the first `lives` of them. For example, lives 2 and max 3 give
 * filled, filled, outline. If `lives` is above `max`, every heart is filled; if `max` is 0,
 * nothing is drawn.
 */
@Composable
fun Lives(lives: Int, max: Int) {
    Row {
        repeat(max) { i ->
            Icon(
                if (i < lives) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (i == 0) "$lives lives" else null,
                tint = if (i < lives) Fw.heart else Fw.textDim.copy(alpha = 0.5f),
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

@Composable
private fun WordDisplay(ui: PuzzleUi, onWordCenter: (Offset) -> Unit) {
    // shake the word line when an invalid submit just happened
    val shake = remember { Animatable(0f) }
    // A local copy of the feedback, so it can disappear after a delay without changing the view
    // model's state.
    var shownFeedback by remember { mutableStateOf<WordFeedback?>(null) }
    LaunchedEffect(ui.feedback?.token) {
        // Cleared feedback (Undo, Force Flip, Restart) clears the line at once.
        val fb = ui.feedback.also { shownFeedback = it } ?: return@LaunchedEffect
        if (fb is WordFeedback.Invalid) {
            // Six 45 ms steps, about 270 ms in all, with the swing shrinking until it comes to
            // rest at 0.
            for (k in listOf(18f, -16f, 12f, -8f, 4f, 0f)) shake.animateTo(k, tween(45))
        }
        // A new token cancels this coroutine, so older feedback can never clear the line after
        // newer feedback has replaced it.
        delay(if (fb is WordFeedback.Invalid) 1300L else 1100L)
        shownFeedback = null
    }

    Box(
        Modifier
            .fillMaxWidth()
            .height(76.dp)
            .onGloballyPositioned {
                onWordCenter(
                    it.positionInRoot() + Offset(
                        it.size.width / 2f,
                        it.size.height / 2f
                    )
                )
            },
        contentAlignment = Alignment.Center
    ) {
        val feedback = shownFeedback
        // Priority order: a live selection hides any feedback, feedback hides the instructions,
        // and the instructions appear only before the first move of an unsolved attempt; otherwise
        // the fixed-height box stays empty.
        when {
            !ui.selection.isEmpty() -> {
                Text(ui.currentWord, color = Fw.text, style = wordStyle)
            }

            feedback is WordFeedback.Invalid -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        feedback.word.ifEmpty { "—" },
                        color = Fw.danger,
                        style = wordStyle,
                        modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) }
                    )
                    Text(
                        when (feedback.reason) {
                            SubmitResult.Reason.TOO_SHORT -> "Words need at least 3 letters"
                            SubmitResult.Reason.NOT_A_WORD -> "Not in the word list"
                            else -> "Can't play that"
                        },
                        color = Fw.danger.copy(alpha = 0.85f),
                        fontSize = 13.sp
                    )
                }
            }

            feedback is WordFeedback.Accepted -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(feedback.word, color = Fw.goldBright, style = wordStyle)
                    // A rare new word gets the minted label and an ordinary new word gets the
                    // word-book badge; a word that is not new shows only the word itself.
                    if (feedback.isRare && feedback.isNew) {
                        Text("RARE FIND · MINTED", color = Fw.goldBright, style = labelCaps)
                    } else if (feedback.isNew && !feedback.isRare) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.icon_word_book), null, Modifier.size(18.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("NEW WORD", color = Fw.gold, style = labelCaps)
                        }
                    }
                }
            }

            ui.attempt.moves == 0 && !ui.attempt.solved -> {
                val howToPlay =
                    if (ui.inputMode == InputMode.SWIPE) "Swipe across coins to spell a word" else "Tap coins to spell a word"
                Text(
                    "$howToPlay\nHold a coin to peek · hold the table to peek at every coin",
                    color = Fw.textDim, fontSize = 13.sp, textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun MessageLine(ui: PuzzleUi, onDismissNotice: () -> Unit, onSuggest: () -> Unit) {
    // `mask` picks which face of each coin the letter lookups below read.
    val coinSet = ui.puzzle.coinSet
    val mask = ui.mask
    // a suggestion offer owns the whole line; force-flip mode and notices take precedence over it
    val offer = ui.suggestion.takeIf { !ui.forceFlipMode && ui.notice == null }
    if (offer != null) {
        SuggestionLine(offer, onSuggest)
        return
    }
    // Order of precedence: force-flip instructions, then a notice, then the hint kinds; with none
    // of these the line stays blank at 44 dp.
    val text: String? = when {
        ui.forceFlipMode -> "Tap a coin to Force Flip it (costs 1 Life). Tap the Force Flip button again to cancel."
        ui.notice != null -> ui.notice
        ui.hint is Hint.Letters -> {
            val h = ui.hint
            // Hint coin ids start at 1, while `letter` takes a zero-based index, so each id is
            // reduced by one.
            val letters = h.move.coins.joinToString(" · ") { coinSet.letter(mask, it - 1).toString() }
            "Hint: $letters"
        }

        ui.hint is Hint.Nudge -> {
            val h = ui.hint
            // Names the coin by both of its faces, the current letter and the reverse one.
            val l = coinSet.letter(mask, h.coinId - 1); val r = coinSet.reverseLetter(mask, h.coinId - 1)
            "Hint: consider the $l/$r coin."
        }

        ui.hint is Hint.DeadEnd -> {
            // "Restart" is always offered. The regex turns the last ", " into " or ": [Undo, Force
            // Flip, Restart] becomes "Undo, Force Flip or Restart", [Undo, Restart] becomes "Undo
            // or Restart", and [Restart] stays "Restart".
            val h = ui.hint
            val options = listOfNotNull(
                "Undo".takeIf { h.canUndo },
                "Force Flip".takeIf { h.canForceFlip },
                "Restart"
            )
            "There's no clean route to all-gold from here. Try " +
                    options.joinToString(", ", limit = 3).replace(Regex(", (?=[^,]*\$)"), " or ") + "."
        }

        else -> null
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        text?.let {
            // Dead ends and force-flip mode are shown in bright gold, and ordinary hints and
            // notices in cyan.
            val isDead = ui.hint is Hint.DeadEnd || ui.forceFlipMode
            // The text is tappable whenever a notice exists, and a tap calls `onDismissNotice`.
            Text(
                it,
                color = if (isDead) Fw.goldBright else Fw.cyan, fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable(enabled = ui.notice != null, onClick = onDismissNotice)
            )
        }
    }
}

/** Renders the runtime suggestion states in the message line. */
@Composable
private fun SuggestionLine(offer: SuggestionOffer, onSuggest: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 20.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // `SENT` and `SENDING` show status only. Every other state, `FAILED` included, shows a
        // message plus a tappable line that calls `onSuggest` again.
        when (offer.state) {
            SuggestionState.SENT ->
                Text(
                    "Thanks — ${offer.word} has gone for review. It won't change this puzzle.",
                    color = Fw.success, fontSize = 13.sp, textAlign = TextAlign.Center
                )

            SuggestionState.SENDING ->
                Text("Sending ${offer.word}…", color = Fw.textDim, fontSize = 13.sp)

            else -> {
                Text(
                    if (offer.state == SuggestionState.FAILED) "Couldn't send that just now."
                    else "${offer.word} isn't in the word list.",
                    color = Fw.textDim, fontSize = 12.sp, textAlign = TextAlign.Center
                )
                Text(
                    if (offer.state == SuggestionState.FAILED) "Tap to try again" else "Suggest this word",
                    modifier = Modifier.clickable(onClick = onSuggest).padding(horizontal = 12.dp, vertical = 2.dp),
                    color = Fw.cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Six buttons share the row evenly. `enabled` blocks taps entirely, whereas `dimmed` only fades a
 * button that can still be tapped.
 */
@Composable
private fun Toolbar(ui: PuzzleUi, model: PuzzleViewModel) {
    val solved = ui.attempt.solved
    Row(
        Modifier
            .fillMaxWidth()
            .background(Fw.nightRaised)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Undo depends on nothing but `canUndo`, so it stays available after the puzzle is solved.
        ToolButton("Undo", rememberVectorPainter(FwIcons.undo), true, ui.attempt.canUndo, false, onClick = model::undo)
        // Under the `NO_HINTS` twist the button is only dimmed and still calls `model.hint` when
        // tapped.
        ToolButton(
            "Hint",
            rememberVectorPainter(FwIcons.lightbulb),
            true,
            !solved,
            false,
            dimmed = ui.puzzle.twist == Twist.NO_HINTS,
            onClick = model::hint
        )
        // Drawn from a drawable and outlined while force-flip mode is on. It dims when no lives
        // are left, or when the stuck-only twist makes `forceFlipAvailable()` false, but stays
        // tappable until the puzzle is solved.
        ToolButton(
            "Force Flip", painterResource(R.drawable.icon_force_flip), false, !solved, ui.forceFlipMode,
            dimmed = ui.attempt.lives <= 0 || (ui.puzzle.twist == Twist.FORCE_FLIP_WHEN_STUCK && !model.forceFlipAvailable()),
            onClick = model::toggleForceFlip
        )
        ToolButton("Word Log", rememberVectorPainter(FwIcons.log), true, true, false) {
            model.openSheet(Sheet.WORD_LOG)
        }
        ToolButton("Word Book", painterResource(R.drawable.icon_word_book), false, true, false) {
            model.openSheet(Sheet.WORD_BOOK)
        }
        // Needs an unsolved attempt with a non-empty log. A tap only opens the confirmation dialog
        // and does not restart directly.
        ToolButton("Restart", rememberVectorPainter(FwIcons.restart), true, !solved && ui.attempt.log.isNotEmpty(), false) {
            model.askRestart(true)
        }
    }
}

/**
 * `isVector` picks a tinted 24 dp `Icon` or an untinted 34 dp `Image`, so drawable icons keep
 * their own colours.
 */
@Composable
private fun ToolButton(
    label: String, icon: Painter, isVector: Boolean,
    enabled: Boolean, selected: Boolean = false, dimmed: Boolean = false, onClick: () -> Unit
) {
    // Disabled wins over dimmed: a button that is both disabled and dimmed is drawn at 0.3 alpha,
    // not 0.5.
    val alpha = when { !enabled -> 0.3f; dimmed -> 0.5f; else -> 1f }
    Column(
        Modifier
            .width(60.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 4.dp)
            .alpha(alpha),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The selection border sits on the fixed 38 dp icon box, so selecting a button does not
        // change its size.
        Box(
            Modifier
                .size(38.dp)
                .then(
                    if (selected) Modifier.border(
                        2.dp,
                        Fw.cyan,
                        RoundedCornerShape(12.dp)
                    ) else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isVector) {
                Icon(icon, label, tint = Fw.text, modifier = Modifier.size(24.dp))
            } else {
                Image(icon, label, modifier = Modifier.size(34.dp))
            }
        }
        Text(
            label, color = if (selected) Fw.cyan else Fw.textDim,
            fontSize = 10.sp, maxLines = 1
        )
    }
}
