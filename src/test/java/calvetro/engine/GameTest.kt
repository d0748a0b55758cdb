/*
 * Tests the Game rules that the app plays by, using the puzzle made by makePuzzle. Each Game call
 * takes an Attempt and a time and returns a new attempt, or null for a refused action, so the
 * tests chain these calls to build up play sequences. The cases cover submitting words, force
 * flips under each twist, undo, the hint ladder and the ordering of finished results.
 */
package calvetro.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app plays by, on the test board of [WORDS]: ACT then BOGS solves it, CAST dead-ends. */
class GameTest {
    /**
     * Options are passed to the example run, so each twist gets its own freshly made puzzle.
     */
    private fun game(vararg options: String): Game = makePuzzle(*options).let { Game(it, Solver(it.coinSet, dictionary())) }
    /**
     * Indices start at 1: A comes from coin 2, C from coin 1 and T from coin 3.
     */
    private val act = listOf(2, 1, 3)
    /**
     * After ACT, coins 1 to 3 show B, O and G, so BOGS reads straight across coins 1 to 4.
     */
    private val bogs = listOf(1, 2, 3, 4)
    private val cast = listOf(1, 2, 4, 3)

    /**
     * Casting to Accepted makes the test fail at once if the word is rejected.
     */
    private fun Game.play(a: Attempt, coins: List<Int>) = (submit(a, coins, 2L) as SubmitResult.Accepted).attempt

    @Test fun submitRejectsBadWordsAndAppliesGoodOnes() {
        val g = game()
        val a = g.newAttempt(1L)
        fun reason(at: Attempt, coins: List<Int>) = (g.submit(at, coins, 2L) as SubmitResult.Rejected).reason
        // A coin used twice and coin 9, which is not on the board, both count as bad selections.
        // Two coins are too short, and CAT is not a word.
        assertEquals(SubmitResult.Reason.BAD_SELECTION, reason(a, listOf(2, 2, 3)))
        assertEquals(SubmitResult.Reason.BAD_SELECTION, reason(a, listOf(2, 1, 9)))
        assertEquals(SubmitResult.Reason.TOO_SHORT, reason(a, listOf(2, 1)))
        assertEquals(SubmitResult.Reason.NOT_A_WORD, reason(a, listOf(1, 2, 3)))

        val first = g.submit(a, act, 2L) as SubmitResult.Accepted
        assertFalse(first.solved)
        // ACT flips exactly the three coins it used: AAAAAA becomes BBBAAA.
        assertEquals("BBBAAA", first.attempt.faces)
        assertEquals(LogEntry(1, EntryType.WORD, "ACT", act, "AAAAAA", "BBBAAA"), first.attempt.log.single())
        val done = g.submit(first.attempt, bogs, 3L) as SubmitResult.Accepted
        assertTrue(done.solved && done.attempt.solved)
        // completedAt takes the time given to the submit that solves the puzzle.
        assertEquals(3L, done.attempt.completedAt)
        assertEquals(2, done.attempt.moves)
        // A finished attempt refuses any further word.
        assertEquals(SubmitResult.Reason.FINISHED, reason(done.attempt, act))
    }

    @Test fun forceFlipSpendsALifeUnderItsTwists() {
        val g = game()
        val a = g.newAttempt(1L)
        // Coin 7 does not exist, so there is no flip.
        assertNull(g.forceFlip(a, 7, 2L))
        val once = g.forceFlip(a, 1, 2L)!!
        assertEquals(1, once.lives)
        assertEquals("BAAAAA", once.faces)
        assertEquals(LogEntry(1, EntryType.FORCE_FLIP, null, listOf(1), "AAAAAA", "BAAAAA", 'C', 'B'), once.log.single())
        // A force flip costs a life but does not count as a move.
        assertEquals(0, once.moves)
        // A third flip, with no lives left, is refused.
        assertNull(g.forceFlip(g.forceFlip(once, 2, 3L)!!, 3, 4L))

        // One life: a single flip however many coins.
        val oneLife = game("twist=ONE_LIFE")
        assertFalse(oneLife.canForceFlip(oneLife.forceFlip(oneLife.newAttempt(1L), 1, 2L)!!))

        // Force Flip when stuck: only once no route to the goal remains.
        val stuck = game("twist=FORCE_FLIP_WHEN_STUCK")
        val start = stuck.newAttempt(1L)
        // At the start, a route to the goal still exists, so this twist forbids flipping.
        assertFalse(stuck.canForceFlip(start))
        assertNull(stuck.forceFlip(start, 1, 2L))
        assertTrue(stuck.canForceFlip(stuck.play(start, cast)))
    }

    @Test fun undoGoesBackOneStepOnly() {
        val g = game()
        val start = g.newAttempt(1L)
        // Undo restores the faces, empties the log, and cannot go back a second step.
        val back = g.undo(g.play(start, act))!!
        assertEquals(start.faces, back.faces)
        assertTrue(back.log.isEmpty())
        assertFalse(back.canUndo)
        assertNull(g.undo(back))
        // Undoing a force flip refunds its life.
        assertEquals(start.lives, g.undo(g.forceFlip(start, 1, 2L)!!)!!.lives)
        val solved = g.play(g.play(start, act), bogs)
        // A solved attempt cannot be undone.
        assertNull(g.undo(solved))
    }

    @Test fun hintsClimbFromNudgeToLettersAndReportDeadEnds() {
        val g = game()
        val start = g.newAttempt(1L)
        val move = Move("ACT", act)
        val (one, nudge) = g.hint(start)!!
        // The nudge's number is 2 here and 1 after ACT below, matching the moves left in the
        // shortest solution.
        assertEquals(Hint.Nudge(2, move), nudge)
        val (two, letters) = g.hint(one)!!
        assertEquals(Hint.Letters(move), letters)
        // Asking again at the top rung repeats it without counting.
        val (three, again) = g.hint(two)!!
        assertEquals(letters, again)
        // The repeated request leaves the count at two.
        assertEquals(2, three.hintsUsed)
        // A move starts the ladder over.
        assertEquals(Hint.Nudge(1, Move("BOGS", bogs)), g.hint(g.play(three, act))!!.second)

        val (dead, deadEnd) = g.hint(g.play(start, cast))!!
        // After CAST, the hint reports the dead end and offers both undo and a force flip, and the
        // attempt keeps no hint.
        assertEquals(Hint.DeadEnd(canUndo = true, canForceFlip = true), deadEnd)
        assertNull(dead.hint)
        // The NO_HINTS twist refuses every hint.
        assertNull(game("twist=NO_HINTS").let { it.hint(it.newAttempt(1L)) })
    }

    @Test fun resultsRankOptimalThenCleanThenFewerFlipsMovesAndHints() {
        val g = game()
        val best = g.result(g.play(g.play(g.newAttempt(1L), act), bogs), 1)
        assertEquals(PuzzleResult(2, 0, 2, 0, cleanSolve = true, optimalSolve = true, 1, 2), best)
        // A hint takes the clean solve away.
        assertFalse(g.result(g.play(g.play(g.hint(g.newAttempt(1L))!!.first, act), bogs), 1).cleanSolve)
        // Each entry is worse than the one before: optimal comes first, then clean, then fewer
        // force flips, fewer moves, fewer hints, and finally more lives left.
        val worse = listOf(
            best.copy(optimalSolve = false, hintsUsed = 0),
            best.copy(optimalSolve = false, cleanSolve = false),
            best.copy(optimalSolve = false, cleanSolve = false, forceFlips = 1, moves = 1),
            best.copy(optimalSolve = false, cleanSolve = false, forceFlips = 1, moves = 2, hintsUsed = 0),
            best.copy(optimalSolve = false, cleanSolve = false, forceFlips = 1, moves = 2, hintsUsed = 1),
            best.copy(optimalSolve = false, cleanSolve = false, forceFlips = 1, moves = 2, hintsUsed = 1, livesRemaining = 1),
        )
        (listOf(best) + worse).zipWithNext().forEach { (a, b) -> assertTrue(a.isBetterThan(b) && !b.isBetterThan(a)) }
        // Equal results do not beat each other.
        assertFalse(best.isBetterThan(best.copy()))
        // Any result beats having no result.
        assertTrue(worse.last().isBetterThan(null))
    }
}
