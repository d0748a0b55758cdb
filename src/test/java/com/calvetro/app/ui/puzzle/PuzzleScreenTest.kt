/*
 * Opens the puzzle screen through MainActivity and plays it by touch on a fixed-size screen. It
 * covers swipe and tap input, rejections, solving and personal bests, undo, hints, Force Flip and
 * its twists, restart, rare words, reverse letters, word suggestions and resuming. open registers
 * a fresh player, saves any given progress, and saves Settings naming the puzzle as last played.
 * It then launches and goes through reopen, which taps home's Continue and waits for the move
 * counter. Coins are located by their single-letter text nodes. Each move is confirmed by waiting
 * for "Moves n", since results reach the screen asynchronously. One test drives PuzzleViewModel
 * directly, to order a hint against a move.
 */
package com.calvetro.app.ui.puzzle

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import calvetro.engine.Move
import calvetro.engine.Puzzle
import calvetro.engine.PuzzleResult
import calvetro.engine.Twist
import com.calvetro.app.CalvetroApp
import com.calvetro.app.MainActivity
import com.calvetro.app.data.InputMode
import com.calvetro.app.data.PuzzleProgress
import com.calvetro.app.data.Settings
import com.calvetro.app.ui.home.puzzleTitle
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer

/** The puzzle screen with its real view model and repository on the bundled puzzles, opened from home. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class PuzzleScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CalvetroApp = ApplicationProvider.getApplicationContext()
    private val repo get() = app.repo
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun server() = StandInServer.start()

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Pack puzzles and dailies together, for tests that look for a twist or a rare word anywhere.
     */
    private val puzzles get() = repo.allPuzzles + repo.dailies(LocalDate.MAX)
    /**
     * A twist-free pack puzzle whose canonical solution has at least two moves, so tests can play
     * a first and a second move.
     */
    private fun plain() = repo.allPuzzles.first { it.twist == null && it.canonicalSolution.size >= 2 }

    /** Signs a fresh player in, then opens [puzzle] from home's Continue button. */
    private fun open(puzzle: Puzzle, mode: InputMode = InputMode.TAP, progress: PuzzleProgress? = null) {
        runBlocking { repo.api.register("u" + System.nanoTime() % 1_000_000_000, "password1") }
        // Reading packs runs the content reconcile before progress is saved, so the reconcile
        // can't drop that progress.
        repo.packs
        progress?.let { repo.store.saveProgress(it) }
        // Sets the input mode and the last puzzle, which home's Continue then opens.
        repo.store.saveSettings(Settings(mode, puzzle.id))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        reopen()
    }

    private fun reopen() {
        waitFor("Continue: ")
        compose.onNodeWithText("Continue: ", substring = true).performClick()
        // "Moves " appears only once the puzzle screen is up.
        waitFor("Moves ")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun moves(n: Int) = waitFor("Moves $n")

    /** The coins' centres, coin 1 first, read from the letters they show. */
    private fun coins(): List<Offset> = compose.onAllNodes(letter, useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.boundsInRoot.center }
    /**
     * Matches text that is exactly one capital A–Z, the coin faces. coins() searches the unmerged
     * tree to reach these nodes and relies on them coming in coin order, so at[id - 1] is coin id.
     */
    private val letter = SemanticsMatcher("one letter") {
        it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(Regex("[A-Z]")) == true
    }

    private fun tap(ids: List<Int>) {
        val at = coins()
        // Coin ids are 1-based. Each coin is clicked at its centre, then Submit is pressed.
        ids.forEach { id -> compose.onRoot().performTouchInput { click(at[id - 1]) } }
        compose.onNodeWithContentDescription("Submit").performClick()
    }

    private fun hold(at: Offset) {
        // Pressing without lifting and advancing the clock 500 ms lets the press count as a hold.
        compose.onRoot().performTouchInput { down(at) }
        compose.mainClock.advanceTimeBy(500)
    }

    private fun release() {
        // The clock advances after lifting so the effects of the release settle before the next
        // check.
        compose.onRoot().performTouchInput { up() }
        compose.mainClock.advanceTimeBy(500)
    }

    /** The canonical moves, played by taps, each waiting for the move count. */
    private fun play(solution: List<Move>) = solution.forEachIndexed { i, m -> tap(m.coins); moves(i + 1) }

    @Test fun spellsBySwipeAndByTapsAndSubmits() {
        val puzzle = plain()
        val (first, second) = puzzle.canonicalSolution
        open(puzzle, InputMode.SWIPE)
        val at = coins()
        // A trace released over the cancel button is dropped.
        compose.onRoot().performTouchInput {
            // The 30 px nudge makes the press a drag before the trace passes over the remaining
            // coins of the word.
            down(at[first.coins[0] - 1]); moveBy(Offset(30f, 0f))
            first.coins.drop(1).forEach { moveTo(at[it - 1]) }
        }
        val cancel = compose.onNodeWithContentDescription("Cancel").fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { moveTo(cancel); up() }
        // Releasing over Cancel drops the trace, so no move is made.
        moves(0)
        compose.onRoot().performTouchInput {
            down(at[first.coins[0] - 1]); moveBy(Offset(30f, 0f))
            first.coins.drop(1).forEach { moveTo(at[it - 1]) }
            up()
        }
        moves(1)
        // The new input mode is saved to the store, and the screen picks it up when it is
        // reopened.
        repo.store.saveSettings(repo.store.settings().copy(inputMode = InputMode.TAP))
        compose.onNodeWithContentDescription("Back").performClick()
        reopen()
        tap(second.coins)
        moves(2)
    }

    @Test fun tooShortAndUnknownWordsAreRejectedWithTheirMessage() {
        val puzzle = plain()
        open(puzzle)
        // Two coins fall short of the three-letter minimum.
        tap(listOf(1, 2))
        waitFor("Words need at least 3 letters")
        tap(unknownWord(puzzle))
        waitFor("Not in the word list")
        moves(0)
    }

    /** Three coins that spell no word from the start. */
    private fun unknownWord(puzzle: Puzzle): List<Int> {
        val ids = 1..puzzle.coins.size
        // Tries ordered triples with a varying slowest and c fastest, starting (1,1,1), (1,1,2)
        // and so on. It keeps the first with three distinct coins that legalMove rejects at the
        // start mask; on four coins (1,2,3) is the first one tested. first throws if no triple
        // qualifies.
        return ids.flatMap { a -> ids.flatMap { b -> ids.map { c -> listOf(a, b, c) } } }.first {
            it.toSet().size == 3 && repo.game(puzzle).solver.legalMove(puzzle.startMask, it) == null
        }
    }

    @Test fun solvingShowsTheResultANewBestRetryAndTheNextPuzzle() {
        // The puzzle needs a next puzzle so that Next Puzzle has somewhere to go.
        val puzzle = repo.allPuzzles.first { it.twist == null && repo.nextAfter(it.id) != null }
        // A stored best that the canonical solve beats, so the first solve reports a new best.
        val worse = PuzzleResult(99, 1, 0, 0, false, false, 0, puzzle.wordBook.size)
        open(puzzle, progress = PuzzleProgress(puzzle.id, completions = 1, best = worse))
        play(puzzle.canonicalSolution)
        waitFor("SOLVED")
        compose.onNodeWithText("Optimal Solve").assertExists()
        compose.onNodeWithText("New personal best!").assertExists()
        click("Retry")
        moves(0)
        play(puzzle.canonicalSolution)
        waitFor("SOLVED")
        // Repeating the same solve only equals the new best.
        compose.onNodeWithText("New personal best!").assertDoesNotExist()
        // One stored completion plus two solves makes 3.
        compose.waitUntil(10_000) { repo.store.progress(puzzle.id).completions == 3 }
        // Each solve is pushed to the server in the background.
        compose.waitUntil(10_000) { runBlocking { repo.api.syncProgress(emptyList()) }.any { it.puzzleId == puzzle.id && it.completions == 3 } }
        click("Next Puzzle")
        // Next Puzzle records the following puzzle as last played before its screen shows zero
        // moves.
        compose.waitUntil(10_000) { repo.store.settings().lastPuzzleId == repo.nextAfter(puzzle.id)!!.id }
        moves(0)
    }

    @Test fun aSolvedDailysProgressIsOnTheServer() {
        val daily = repo.dailies(LocalDate.MAX).first()
        open(daily)
        play(daily.canonicalSolution)
        waitFor("SOLVED")
        compose.waitUntil(10_000) { runBlocking { repo.api.syncProgress(emptyList()) }.any { it.puzzleId == daily.id && it.completions == 1 } }
    }

    /**
     * The taller screen keeps both puzzles visible in the pack list.
     */
    @Config(qualifiers = "w400dp-h2000dp")
    @Test fun continueNamesThePuzzleReopenedLast() {
        val pack = repo.packs[0]
        val (one, two) = pack.puzzles
        open(one)
        compose.onNodeWithContentDescription("Back").performClick()
        // Each round goes home, into the pack, then into a puzzle, and backs twice to home.
        // Opening one last must make Continue name it.
        listOf(two, one).forEach {
            click(pack.name)
            click(puzzleTitle(it, null))
            waitFor("Moves ")
            repeat(2) { compose.onNodeWithContentDescription("Back").performClick() }
        }
        waitFor("Continue: " + puzzleTitle(one, pack.name))
    }

    @Test fun undoTakesBackOneMoveOnly() {
        val puzzle = plain()
        open(puzzle)
        play(puzzle.canonicalSolution.take(2))
        click("Undo")
        moves(1)
        // After one undo the button is disabled, so a second move can't be taken back.
        compose.onNodeWithText("Undo").assertIsNotEnabled()
    }

    @Test fun anUndoDuringTheFlipTurnsTheCoinBackToRest() {
        val puzzle = plain()
        val move = puzzle.canonicalSolution[0]
        open(puzzle)
        // The letter's bounds carry the coin's turn and scale.
        fun width() = compose.onAllNodes(letter, useUnmergedTree = true).fetchSemanticsNodes()[move.coins[0] - 1].boundsInRoot.width
        // The width of the first coin's letter at rest, since its bounds carry the flip's turn and
        // scale.
        val rest = width()
        // With the clock held, the flip is 80 ms in when Undo is tapped. 1000 ms more lets any
        // animation end, and the width must equal rest within 0.001.
        compose.mainClock.autoAdvance = false
        tap(move.coins)
        compose.mainClock.advanceTimeBy(80)
        click("Undo")
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(rest, width(), 0.001f)
    }

    @Test fun aHintThatArrivesAfterAMoveLeavesTheMove() {
        val puzzle = plain()
        // Built straight from the repository and puzzle id, with no screen. Main-looper work is
        // therefore run by settle.
        val vm = PuzzleViewModel(repo, puzzle.id)
        // Repeats a 20 ms sleep followed by draining the main looper 25 times, about half a
        // second, so background results posted to the main thread get handled.
        fun settle() = repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // ui stays null until the view model has loaded the puzzle.
        while (vm.ui.value == null) settle()
        puzzle.canonicalSolution[0].coins.forEach(vm::tapCoin)
        // Every Default thread waits, so the hint is still being worked out when the move lands.
        val gate = CountDownLatch(1)
        // Dispatchers.Default has as many threads as processors, with a minimum of two. One
        // blocking coroutine per thread leaves it no free thread until the latch opens.
        repeat(Runtime.getRuntime().availableProcessors().coerceAtLeast(2)) { CoroutineScope(Dispatchers.Default).launch { gate.await() } }
        vm.hint()
        vm.submit()
        // The hint was requested before the submit but can only finish after it.
        gate.countDown()
        settle()
        assertEquals(1, vm.ui.value!!.attempt.moves)
        // Both the screen state and the stored attempt keep the move.
        assertEquals(1, repo.store.attempt(puzzle.id)?.moves)
    }

    @Test fun theWordLineShowsOnlyTheFeedbackJustGiven() {
        val puzzle = plain()
        val move = puzzle.canonicalSolution[0]
        open(puzzle)
        tap(move.coins)
        moves(1)
        compose.onNodeWithText(move.word).assertExists()
        click("Undo")
        moves(0)
        // After undo the word line no longer shows the move's word.
        compose.onNodeWithText(move.word).assertDoesNotExist()
        tap(move.coins)
        moves(1)
        compose.onNodeWithContentDescription("Back").performClick()
        reopen()
        // The word is not shown again on reopening, even though the move stands.
        compose.onNodeWithText(move.word).assertDoesNotExist()
    }

    @Test fun hintsNudgeThenShowLettersThenTellADeadEndAndTheNoHintsTwistRefuses() {
        // A puzzle with force flips that its lives pay for and that leave no clean route.
        val (puzzle, flips) = repo.allPuzzles.filter { it.twist == null }.firstNotNullOf { p ->
            val solver = repo.game(p).solver
            (1 until (1 shl p.coins.size)).firstOrNull {
                // Tries every nonzero coin bitmask with no more set bits than starting lives. It
                // keeps the first after whose flips solver.shortest finds no route; for example,
                // mask 0b101 flips coins 1 and 3.
                Integer.bitCount(it) <= p.startingLives && solver.shortest(p.startMask xor it) == null
            }?.let { flips -> p to (1..p.coins.size).filter { flips shr (it - 1) and 1 == 1 } }
        }
        open(puzzle)
        click("Hint")
        // The first hint is only a nudge.
        waitFor("Hint: consider the")
        click("Hint")
        val move = repo.game(puzzle).suggestedMove(puzzle.startMask)!!
        // The second hint spells the suggested move's letters at the start mask, joined by " · ".
        waitFor("Hint: " + move.coins.joinToString(" · ") { puzzle.coinSet.letter(puzzle.startMask, it - 1).toString() })
        // Each flip arms Force Flip, then taps the coin, so the lives pay for reaching the dead
        // end.
        flips.forEach { coin ->
            click("Force Flip")
            compose.onRoot().performTouchInput { click(coins()[coin - 1]) }
        }
        click("Hint")
        waitFor("There's no clean route to all-gold from here.")
        // Making a NO_HINTS puzzle the last played and reopening shows that twist's refusal.
        repo.store.saveSettings(repo.store.settings().copy(lastPuzzleId = puzzles.first { it.twist == Twist.NO_HINTS }.id))
        compose.onNodeWithContentDescription("Back").performClick()
        reopen()
        click("Hint")
        waitFor("Today's twist: no hints.")
    }

    @Test fun forceFlipCostsALifeAndKeepsToItsTwists() {
        val one = puzzles.first { it.twist == Twist.ONE_LIFE }
        open(one)
        click("Force Flip")
        waitFor("Tap a coin to Force Flip it")
        compose.onRoot().performTouchInput { click(coins()[0]) }
        // The single life is spent, which the lives indicator's content description shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("0 lives").fetchSemanticsNodes().isNotEmpty() }
        click("Force Flip")
        waitFor("No lives left.")
        // Reopening on a FORCE_FLIP_WHEN_STUCK puzzle shows its refusal while a clean route is
        // still left.
        repo.store.saveSettings(repo.store.settings().copy(lastPuzzleId = puzzles.first { it.twist == Twist.FORCE_FLIP_WHEN_STUCK }.id))
        compose.onNodeWithContentDescription("Back").performClick()
        reopen()
        click("Force Flip")
        waitFor("Today's twist: Force Flip unlocks only when no clean route is left.")
    }

    @Test fun restartAsksFirst() {
        val puzzle = plain()
        open(puzzle)
        play(puzzle.canonicalSolution.take(1))
        click("Restart")
        click("Keep going")
        // Keep going leaves the move count as it was.
        moves(1)
        click("Restart")
        click("Start over")
        moves(0)
    }

    @Test fun theWordLogAndWordBookShowARareWordMintedIntoTheTreasury() {
        val (puzzle, rare) = puzzles.firstNotNullOf { p ->
            val solver = repo.game(p).solver
            // Finds the first puzzle with a legal opening move whose word is not everyday, paired
            // with that move.
            solver.moves(p.startMask).firstOrNull { !solver.dictionary.isEveryday(it.word) }?.let { p to it }
        }
        open(puzzle)
        tap(rare.coins)
        waitFor("RARE FIND · MINTED")
        // The rare word is minted into the treasury, which is saved asynchronously, hence the
        // wait.
        compose.waitUntil(10_000) { repo.treasuryTotal() == 1 }
        click("Word Log")
        waitFor("1.")
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onAllNodesWithText("Word Book")[0].performClick()
        waitFor("RARE FINDS IN THIS PUZZLE · 1")
        // Only the rare word was played, so no everyday word is counted.
        compose.onNodeWithText("Everyday words · 0 of ${puzzle.wordBook.size} found").assertExists()
    }

    @Test fun holdingPeeksAndTheReverseToggleIsKept() {
        val puzzle = plain()
        open(puzzle)
        val n = puzzle.coins.size
        // Holding a coin shows its reverse letter only while held.
        hold(coins()[0])
        compose.onNodeWithContentDescription("Reverse letter").assertExists()
        release()
        compose.onNodeWithContentDescription("Reverse letter").assertDoesNotExist()
        val top = compose.onNodeWithContentDescription("Show reverse letters").fetchSemanticsNode().boundsInRoot.top
        // Holding just inside the top edge of the reverse toggle's bounds shows every coin's
        // reverse letter, doubling the letter nodes, until release.
        hold(Offset(12f, top + 4f))
        assertEquals(2 * n, coins().size)
        release()
        assertEquals(n, coins().size)
        compose.onNodeWithContentDescription("Show reverse letters").performClick()
        // Clicking the toggle saves showReverse, and the reverse letters then stay shown.
        compose.waitUntil(10_000) { repo.store.settings().showReverse }
        assertEquals(2 * n, coins().size)
    }

    @Test fun anUnknownWordCanBeSuggested() {
        val puzzle = plain()
        open(puzzle)
        tap(unknownWord(puzzle))
        click("Suggest this word")
        waitFor("has gone for review")
        // StandInServer keeps the suggestions it receives, and the last one names this puzzle.
        assertEquals(puzzle.id, StandInServer.suggestions.last().puzzleId)
    }

    @Test fun theAttemptIsResumedAfterTheScreenIsLeft() {
        val puzzle = plain()
        open(puzzle)
        play(puzzle.canonicalSolution.take(1))
        // The attempt is saved asynchronously, so the test waits for it before closing the screen.
        compose.waitUntil(10_000) { repo.store.attempt(puzzle.id)?.moves == 1 }
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        reopen()
        moves(1)
        // One attempt started means the screen resumed the saved attempt instead of starting
        // another.
        assertEquals(1, repo.store.progress(puzzle.id).attemptsStarted)
    }
}
