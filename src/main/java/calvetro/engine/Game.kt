/*
 * Drives one attempt at a puzzle. Every action takes an Attempt and returns a new one built with
 * copy, working on an integer bitmask of coin faces parsed from the attempt's face string.
 * Submissions, force flips and hints ask the Solver for legal moves and shortest solutions. Each
 * accepted word or force flip goes through advance, which appends a log entry and keeps a single
 * undo point. The constructor fails when the solver's dictionary version differs from the
 * puzzle's.
 */
package calvetro.engine

/**
 * Rules engine: applies word submissions, force flips, undo and hints to an
 * attempt at a puzzle.
 */
class Game(val puzzle: Puzzle, val solver: Solver) {
    init {
        require(solver.dictionary.version == puzzle.dictionaryVersion) {
            "Puzzle ${puzzle.id} needs dictionary v${puzzle.dictionaryVersion}, got v${solver.dictionary.version}"
        }
    }

    private val cs = puzzle.coinSet

    fun newAttempt(now: Long) = Attempt(puzzleId = puzzle.id, faces = puzzle.start, lives = puzzle.startingLives, startedAt = now)

    fun mask(a: Attempt) = cs.parseFaces(a.faces)

    fun submit(a: Attempt, coinIds: List<Int>, now: Long): SubmitResult {
        val m = mask(a)
        // The word is spelled before any check, so even a FINISHED rejection carries it. It stays
        // empty when an id lies outside 1..n, which the next checks reject as BAD_SELECTION.
        val word = if (coinIds.all { it in 1..cs.n }) cs.spell(m, coinIds) else ""
        if (a.solved) return SubmitResult.Rejected(word, SubmitResult.Reason.FINISHED)
        // Picking the same coin twice gives a set smaller than the list and is rejected.
        if (coinIds.toSet().size != coinIds.size || word.isEmpty()) return SubmitResult.Rejected(word, SubmitResult.Reason.BAD_SELECTION)
        if (coinIds.size < Rules.MIN_WORD_LENGTH) return SubmitResult.Rejected(word, SubmitResult.Reason.TOO_SHORT)
        val move = solver.legalMove(m, coinIds) ?: return SubmitResult.Rejected(word, SubmitResult.Reason.NOT_A_WORD)
        val after = solver.apply(m, move)
        val entry = LogEntry(a.log.size + 1, EntryType.WORD, move.word, move.coins, a.faces, cs.faces(after))
        val next = advance(a, after, entry, now)
        return SubmitResult.Accepted(next, move, next.solved)
    }

    /** Flips one coin at the cost of a life. With FORCE_FLIP_WHEN_STUCK, only when no solution remains from here. */
    fun canForceFlip(a: Attempt): Boolean = !a.solved && a.lives > 0 && (puzzle.twist != Twist.FORCE_FLIP_WHEN_STUCK || solver.shortest(mask(a)) == null)

    fun forceFlip(a: Attempt, coinId: Int, now: Long): Attempt? {
        if (coinId !in 1..cs.n || !canForceFlip(a)) return null
        val before = mask(a)
        // Bit coinId-1 holds that coin's face, so coin 3 toggles bit 2 (value 4).
        val after = before xor (1 shl (coinId - 1))
        val entry = LogEntry(a.log.size + 1, EntryType.FORCE_FLIP, null, listOf(coinId), a.faces, cs.faces(after), cs.letter(before, coinId - 1), cs.letter(after, coinId - 1))
        // The life is taken after advance, so the undo point still holds the old count and undo
        // gives the life back.
        return advance(a, after, entry, now).copy(lives = a.lives - 1)
    }

    private fun advance(a: Attempt, after: Int, entry: LogEntry, now: Long): Attempt {
        val solved = cs.isSolved(after)
        // A single undo point back to the state before this move; none once solved.
        val undo = if (solved) null else UndoPoint(faces = a.faces, lives = a.lives, logSize = a.log.size, hint = a.hint)
        return a.copy(faces = cs.faces(after), log = a.log + entry, undo = undo, solved = solved, completedAt = if (solved) now else null)
    }

    fun undo(a: Attempt): Attempt? {
        val point = a.undo ?: return null
        if (a.solved) return null
        // The log is cut back to its size before the undone move, and undo is cleared, so only one
        // step can be undone in a row.
        return a.copy(faces = point.faces, lives = point.lives, log = a.log.take(point.logSize), undo = null, hint = point.hint)
    }

    // ---- hints ----
    companion object { const val MAX_HINT_LEVEL = 2 }

    fun hint(a: Attempt): Pair<Attempt, Hint>? {
        if (a.solved || puzzle.twist == Twist.NO_HINTS) return null
        val m = mask(a)
        // Hint progress carries over only while the faces are unchanged since the last hint. The
        // first hint is level 1 (Nudge) and the second is level 2 (Letters). A third stays at
        // level 2, counts as repeated and does not raise hintsUsed.
        val progress = a.hint?.takeIf { it.faces == a.faces }
        val level = ((progress?.level ?: 0) + 1).coerceAtMost(MAX_HINT_LEVEL)
        val repeated = progress != null && progress.level == MAX_HINT_LEVEL
        var next = a.copy(hintsUsed = if (repeated) a.hintsUsed else a.hintsUsed + 1, hint = HintProgress(a.faces, level))
        val move = suggestedMove(m)
        // A dead end clears the progress, so the next hint after a move starts again at level 1.
        if (move == null) next = next.copy(hint = null)
        return next to when {
            move == null -> Hint.DeadEnd(a.canUndo, a.lives > 0)
            level == 1 -> Hint.Nudge(nudgeCoin(m, move), move)
            else -> Hint.Letters(move)
        }
    }

    /** Next canonical move when the position lies on the canonical solution line, else the first move of a shortest line. */
    fun suggestedMove(mask: Int): Move? {
        val result = solver.shortest(mask) ?: return null
        // A zero-length shortest line leaves no move to suggest.
        if (result.length == 0) return null
        var p = puzzle.startMask
        puzzle.canonicalSolution.forEachIndexed { i, m ->
            if (p == mask && puzzle.canonicalSolution.size - i == result.length) return m
            p = solver.apply(p, m)
        }
        return result.path.first()
    }

    /** First coin of the move that is not gold yet, else the move's first coin. */
    private fun nudgeCoin(mask: Int, move: Move): Int =
        move.coins.firstOrNull { !cs.isGold(mask, it - 1) } ?: move.coins.first()

    /**
     * cleanSolve forbids hints but allows extra moves, while optimalSolve forbids extra moves but
     * allows hints. Neither allows force flips.
     */
    fun result(a: Attempt, discoveredWordCount: Int) = PuzzleResult(
        moves = a.moves,
        forceFlips = a.forceFlips,
        livesRemaining = a.lives,
        hintsUsed = a.hintsUsed,
        cleanSolve = a.solved && a.forceFlips == 0 && a.hintsUsed == 0,
        optimalSolve = a.solved && a.forceFlips == 0 && a.moves == puzzle.optimalMoves,
        discoveredWordCount = discoveredWordCount,
        wordBookCount = puzzle.wordBook.size,
    )
}
