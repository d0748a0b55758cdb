/*
 * Builds a Repository straight from the test context and checks it against the bundled assets. It
 * covers pack and daily counts, every puzzle's canonical solution reaching its optimal move count,
 * daily selection by date, the second pack's unlock, and dropping progress when a puzzle's
 * recorded fingerprint no longer matches. Progress saved through repo.store is what isUnlocked,
 * solvesToUnlockNext and the reconcile read.
 */
package com.calvetro.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import calvetro.engine.SubmitResult
import calvetro.engine.Twist
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repository on the bundled assets: packs, dailies, the second pack's unlock and content reconciliation. */
@RunWith(RobolectricTestRunner::class)
class RepositoryAssetsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = Repository(context)

    @Test fun packsAndDailiesLoadAndEveryPuzzleSolves() {
        // Two packs of three puzzles each.
        assertEquals(listOf(3, 3), repo.packs.map { it.puzzles.size })
        val all = repo.allPuzzles + repo.dailies(LocalDate.MAX)
        assertEquals(setOf(4, 5, 6), all.map { it.coins.size }.toSet())
        // At least one puzzle lists a rare word that dictionary(1) does not count as everyday.
        assertTrue(all.any { p -> p.rareWords.any { !repo.dictionary(1).isEveryday(it) } })
        for (p in all) {
            val game = repo.game(p)
            var a = game.newAttempt(0L)
            // The attempt starts at time 0 and each canonical move is submitted at time 1. The
            // cast fails the test if any move is not Accepted.
            p.canonicalSolution.forEach { a = (game.submit(a, it.coins, 1L) as SubmitResult.Accepted).attempt }
            // The puzzle id is the failure message, so a failing puzzle is named.
            assertTrue(p.id, a.solved && a.moves == p.optimalMoves)
        }
    }

    @Test fun dailiesPickByDate() {
        val today = LocalDate.parse("2026-12-16")
        // The given day comes first, followed by the two days before it.
        assertEquals(listOf("2026-12-16", "2026-12-15", "2026-12-14"), repo.dailies(today).map { it.date })
        assertEquals(Twist.ONE_LIFE, repo.todaysDaily(today)?.twist)
        assertNull(repo.todaysDaily(LocalDate.parse("2026-12-20")))
    }

    @Test fun secondPackOpensAfterEnoughSolves() {
        val (first, second) = repo.packs
        assertFalse(repo.isUnlocked(second))
        repo.store.saveProgress(PuzzleProgress(first.puzzles[0].id, completions = 1))
        // With one solve in the first pack, one more is needed. The next save below opens the
        // second pack, so any two solves in the first pack are enough.
        assertEquals(1, repo.solvesToUnlockNext(first))
        assertFalse(repo.isUnlocked(second))
        repo.store.saveProgress(PuzzleProgress(first.puzzles[2].id, completions = 1))
        assertTrue(repo.isUnlocked(second))
        // Once the second pack is open, the puzzle after the first pack's last is the second
        // pack's first.
        assertEquals(second.puzzles.first(), repo.nextAfter(first.puzzles.last().id))
    }

    @Test fun reconcileDropsProgressOfChangedPuzzles() {
        val (changed, kept) = repo.packs.first().puzzles
        // Fingerprints as an earlier build recorded them, with one puzzle's content since changed.
        val recorded = File(context.filesDir, "fingerprints.json")
        // The file exists because loading the packs during the destructuring above wrote it. Only
        // the changed puzzle's entry is rewritten, to "old".
        recorded.writeText(recorded.readText().replace(Regex("\"${changed.id}\":\"[^\"]*\""), "\"${changed.id}\":\"old\""))
        listOf(changed, kept).forEach { repo.store.saveProgress(PuzzleProgress(it.id, completions = 1)) }
        val next = Repository(context)
        // A new Repository reconciles when its packs are first read. Progress is reset where the
        // fingerprint differs and kept where it matches.
        next.packs
        assertEquals(0, next.store.progress(changed.id).completions)
        assertEquals(1, next.store.progress(kept.id).completions)
    }
}
