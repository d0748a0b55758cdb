/*
 * Tests the puzzle engine's library on a small, fixed board. makePuzzle writes the word lists to
 * temporary files and runs the engine's example main with them. It captures what main prints and
 * decodes that output as a Puzzle, so the tests cover the example program's output as well as the
 * library. dictionary and solver give each test fresh engine objects built from the same words.
 * Masks such as START, TARGET and DEAD_END have one bit per coin, and a set bit means that coin
 * shows its second face.
 */
package calvetro.engine

import calvetro.engine.example.main
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The test board: coins C/B, A/O, T/G, S/N and two blanks X/X. From CATS (all A), ACT then BOGS leave every
 * coin gold (AAABAA); CAST leads to BOGN, whose only word NOG ends where no word is left.
 */
internal const val WORDS = "scat\ncast\nNog\nbogs\nact\nat\nbog's\nabcdefghijklm\ncast\n"
/**
 * Only ACT and CAST count as everyday words.
 */
internal const val EVERYDAY = "act\ncast\n"
/**
 * One word per line followed by its familiarity score; words left out of this list fall into the
 * lowest band.
 */
internal const val FAMILIARITY = "ACT 5\nCAST 5\nBOGS 4\nNOG 2\n"
/**
 * Mask 0 means every coin shows its first face, which is AAAAAA.
 */
internal const val START = 0
/**
 * Mask 8 has only bit 3 set, so the fourth coin shows its second face: AAABAA.
 */
internal const val TARGET = 8
/**
 * Mask 15 sets the first four bits, so those coins show B, O, G and N.
 */
internal const val DEAD_END = 15

/** A puzzle made by the engine's example (MakePuzzle) on the test board, decoded from what it prints. */
internal fun makePuzzle(vararg options: String): Puzzle {
    val dir = Files.createTempDirectory("words").toFile()
    fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.path
    val out = ByteArrayOutputStream()
    // stdout is swapped for a buffer and restored in finally, so that a failing main does not
    // leave the rest of the test run printing into the buffer.
    val console = System.out
    System.setOut(PrintStream(out))
    try {
        // The arguments are the word file, the everyday file, the six coins' face pairs, the start
        // faces, the target faces, the familiarity file, and then any extra options.
        main(arrayOf(file("words", WORDS), file("core", EVERYDAY), "CB,AO,TG,SN,XX,XX", "AAAAAA", "AAABAA",
            "familiarity=" + file("familiarity", FAMILIARITY), *options))
    } finally {
        System.setOut(console)
    }
    // This works only if main prints nothing on stdout except the puzzle's JSON.
    return Puzzle.json.decodeFromString(Puzzle.serializer(), out.toString())
}

internal fun dictionary() = Dictionary.parse(1, WORDS, EVERYDAY, FAMILIARITY)

/**
 * The solver is built from the coin set of a freshly made puzzle and a freshly parsed dictionary.
 */
internal fun solver() = Solver(makePuzzle().coinSet, dictionary())

class EngineLibraryTest {
    @Test fun dictionaryParsesWordListsAndLooksUp() {
        val d = dictionary()
        // Too short, too long, non-letters and a repeat are dropped; case is ignored.
        assertEquals(5, d.size)
        // The nine lines leave SCAT, CAST, NOG, BOGS and ACT.
        assertTrue(d.contains("nog") && d.contains("BOGS"))
        assertFalse(d.contains("AT") || d.contains("BOGS'"))
        // Both anagrams of the key come back, sorted alphabetically.
        assertEquals(listOf("CAST", "SCAT"), d.anagrams(Dictionary.key("ACST".toCharArray())))
        assertNull(d.anagrams(Dictionary.key("ABC".toCharArray())))
        assertTrue(d.isEveryday("cast"))
        assertFalse(d.isEveryday("NOG"))
        // With no everyday list given, every word counts as everyday.
        assertTrue(Dictionary.parse(1, WORDS).isEveryday("NOG"))
        // ACT scores 5, which puts it in the top band. SCAT has no score, which puts it in the
        // lowest band.
        assertEquals(Familiarity.INSTANT, d.bandOf("act"))
        assertEquals(Familiarity.OBSCURE, d.bandOf("scat"))
    }

    @Test fun familiarityTableParsesScoresAndBands() {
        // The header sets instant and familiar, and "odd" is ignored. The lines "bad" and "yak x"
        // are dropped, which leaves three entries.
        val t = FamiliarityTable.parse(1, "# bands instant:5 familiar:4 odd\nCAT 5.5\ndog 4.2\nemu 3\nbad\nyak x\n")
        assertEquals(3, t.size)
        // The known threshold stays at 2.6 because the header does not set it.
        assertEquals(listOf(5.0, 4.0, 2.6), t.thresholds.toList())
        assertEquals(listOf(Familiarity.INSTANT, Familiarity.FAMILIAR, Familiarity.KNOWN, Familiarity.OBSCURE),
            listOf("cat", "DOG", "emu", "yak").map { t.band(it) })
        // Words are ordered most familiar first, and a word with no score comes last.
        assertEquals(listOf("CAT", "DOG", "EMU", "YAK"), listOf("YAK", "EMU", "CAT", "DOG").sortedWith(t.byFamiliarity))
        // A threshold in the header that is not a number fails instead of being skipped.
        assertThrows(NumberFormatException::class.java) { FamiliarityTable.parse(1, "# bands known:x") }
    }

    @Test fun coinSetParsesAndWritesFaces() {
        val cs = makePuzzle().coinSet
        assertEquals(TARGET, cs.parseFaces("AAABAA"))
        assertEquals(TARGET, cs.targetMask)
        assertEquals("AAABAA", cs.faces(TARGET))
        assertEquals("CATNXX", cs.letters(TARGET))
        assertEquals(1, cs.darkCount(START))
        // A face string of the wrong length and a letter that is not one of the coin's faces raise
        // different exception types.
        assertThrows(IllegalArgumentException::class.java) { cs.parseFaces("AAAB") }
        assertThrows(IllegalStateException::class.java) { cs.parseFaces("AAACAA") }
    }

    @Test fun solverFindsLegalMovesAndTheShortestSolution() {
        val s = solver()
        // Coin indices start at 1. ACT takes A from coin 2, C from coin 1 and T from coin 3. The
        // moves are listed in alphabetical order by word.
        assertEquals(listOf(Move("ACT", listOf(2, 1, 3)), Move("CAST", listOf(1, 2, 4, 3)), Move("SCAT", listOf(4, 1, 2, 3))),
            s.moves(START))
        assertEquals(Move("ACT", listOf(2, 1, 3)), s.legalMove(START, listOf(2, 1, 3)))
        // Coins 1, 2, 3 spell CAT, which is not in the dictionary.
        assertNull(s.legalMove(START, listOf(1, 2, 3)))
        // The next three cases are rejected: a selection too short to be a word, a coin used
        // twice, and a coin that does not exist on this six-coin board.
        assertNull(s.legalMove(START, listOf(1, 2)))
        assertNull(s.legalMove(START, listOf(1, 1, 2)))
        assertNull(s.legalMove(START, listOf(1, 2, 7)))
        val best = s.shortest(START)!!
        assertEquals(2, best.length)
        // There is exactly one shortest path.
        assertEquals(1L, best.pathCount)
        assertEquals(listOf("ACT", "BOGS"), best.path.map { it.word })
        // From BOGN, the only word NOG leads nowhere else, so there is no solution.
        assertNull(s.shortest(DEAD_END))
    }

    @Test fun analyseReportsTheWholeGraph() {
        val s = solver()
        val a = s.analyse(START)
        assertTrue(a.solvable && a.uniqueOptimal)
        assertEquals(2, a.optimalLength)
        assertEquals(listOf("ACT", "BOGS"), a.canonical.map { it.word })
        // The word book holds the everyday words, and rareWords holds the other reachable words.
        assertEquals(listOf("ACT", "CAST"), a.wordBook)
        assertEquals(listOf("BOGS", "NOG", "SCAT"), a.rareWords)
        assertEquals(5, a.reachableStates)
        // toGoal is indexed by mask; from the start, the goal is two moves away.
        assertEquals(2, a.toGoal[START])
        val m = a.metrics!!
        assertEquals(2, m.deadEndStates)
        assertEquals(2, m.optimalMoves)
        // BOGS scores 4, so the hardest word in the solution falls in the familiar band.
        assertEquals(Familiarity.FAMILIAR, m.hardestSolutionWord)
        val stuck = s.analyse(DEAD_END)
        assertFalse(stuck.solvable || stuck.uniqueOptimal)
        assertNull(stuck.metrics)
    }

    @Test fun simulatedPlayersGiveRatesAndMetrics() {
        val s = solver()
        val sim = s.simulatePlay(s.analyse(START), seed = 7)!!
        // Every simulated player ends in exactly one of the four outcomes, so the four rates add
        // up to 1.
        assertEquals(1.0, sim.solveRate + sim.deadEndRate + sim.stuckRate + sim.gaveUpRate, 1e-9)
        assertTrue(sim.solveRate > 0.0 && sim.cleanRate <= sim.solveRate)
        val p = PlayerMetrics.of(sim)
        // PlayerMetrics rounds the solve rate to three decimals and the average moves to two.
        assertEquals(Math.round(sim.solveRate * 1000) / 1000.0, p.solveRate, 0.0)
        assertEquals(Math.round(sim.avgMovesWhenSolved * 100) / 100.0, p.avgMoves, 0.0)
        assertNull(s.simulatePlay(s.analyse(DEAD_END), seed = 7))
    }

    @Test fun difficultyRulesLabelByRateAndStructure() {
        // The boundary rates 0.75 and 0.30 belong to the easier label.
        assertEquals(Difficulty.EASY, DifficultyRules.labelForRate(0.75))
        assertEquals(Difficulty.MEDIUM, DifficultyRules.labelForRate(0.749))
        assertEquals(Difficulty.HARD, DifficultyRules.labelForRate(0.30))
        assertEquals(Difficulty.EXPERT, DifficultyRules.labelForRate(0.299))
        val player = PlayerMetrics(0.56, 0.5, 0.1, 0.1, 0.24, 5.0, 0.5, 0.9)
        // A structural score 2.0 over the 7-coin baseline lowers 0.56 to 0.52.
        assertEquals(Difficulty.HARD, DifficultyRules.label(player, 14.1, 7))
        // At score 12.1, the same player stays MEDIUM.
        assertEquals(Difficulty.MEDIUM, DifficultyRules.label(player, 12.1, 7))
        assertEquals(Difficulty.EASY, DifficultyRules.structuralLabel(10.9, 5))
        assertEquals(Difficulty.EXPERT, DifficultyRules.structuralLabel(18.5, 11))
    }

    @Test fun examplePrintsThePuzzleItDescribes() {
        // Makes a daily puzzle with the ONE_LIFE twist and a fixed seed.
        val p = makePuzzle("id=d1", "date=2026-12-16", "twist=ONE_LIFE", "seed=5")
        assertEquals(PuzzleType.DAILY, p.type)
        assertEquals("161226", p.displayNumber)
        // ONE_LIFE gives 1 starting life, compared with 2 without the twist.
        assertEquals(1, p.startingLives)
        assertEquals(2, makePuzzle().startingLives)
        assertEquals(listOf("ACT", "BOGS"), p.canonicalSolution.map { it.word })
        assertEquals(listOf("BOGS", "NOG", "SCAT"), p.rareWords)
        // The printed difficulty matches the label computed from the printed metrics on six coins.
        assertEquals(DifficultyRules.label(p.metrics.player!!, p.metrics.score, 6), p.difficulty)
        // Encoding the puzzle to JSON and decoding it back gives an equal puzzle.
        assertEquals(p, Puzzle.json.decodeFromString(Puzzle.serializer(), Puzzle.json.encodeToString(Puzzle.serializer(), p)))
    }
}
