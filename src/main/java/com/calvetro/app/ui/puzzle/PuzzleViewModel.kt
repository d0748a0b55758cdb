/*
 * Drives one puzzle screen. It loads the puzzle, a saved or fresh attempt, progress and settings
 * off the main thread into one PuzzleUi snapshot held in a StateFlow. That snapshot stays null
 * until loading ends, and most actions do nothing until then. Selection actions only reshape the
 * selection through set. Submit, force flip, undo, hint and restart call the engine, publish the
 * new snapshot first, and then save the attempt and progress on IO coroutines.
 */
package com.calvetro.app.ui.puzzle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calvetro.app.data.Repository

import calvetro.engine.Attempt
import calvetro.engine.Game
import calvetro.engine.SubmitResult
import calvetro.engine.Twist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PuzzleViewModel(
    private val repo: Repository,
    private val puzzleId: String,
) : ViewModel() {

    /**
     * Assigned inside the init coroutine before _ui is set, so code that reaches game only after a
     * non-null ui() finds it initialised.
     */
    private lateinit var game: Game

    /**
     * Pre-incremented into every feedback value, so two identical feedbacks for the same word
     * still differ as state.
     */
    private var token = 0L

    private val _ui = MutableStateFlow<PuzzleUi?>(null)
    val ui: StateFlow<PuzzleUi?> = _ui

    /**
     * Words sent successfully while this view model lives, kept in memory only; a rejected word
     * already here gets no new suggestion offer.
     */
    private val suggested = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            // Loading runs on Default; an unknown puzzle id throws here, so no snapshot is ever
            // published.
            val s = withContext(Dispatchers.Default) {
                val puzzle = repo.puzzle(puzzleId) ?: error("Unknown puzzle $puzzleId")
                game = repo.game(puzzle)

                // accept any saved attempt whose faces are legal for this puzzle
                val saved = repo.store.attempt(puzzle.id)?.takeIf {
                    // A saved attempt whose faces fail to parse is dropped, and a fresh attempt
                    // replaces it below.
                    runCatching { puzzle.coinSet.parseFaces(it.faces) }.isSuccess
                }

                val progress = repo.store.progress(puzzle.id)
                // A fresh attempt is saved and counted as started at once, so reopening the screen
                // resumes it instead of counting another start.
                val attempt = saved ?: game.newAttempt(System.currentTimeMillis()).also {
                    repo.store.saveAttempt(it)
                    repo.store.saveProgress(
                        progress.copy(attemptsStarted = progress.attemptsStarted + 1)
                    )
                }

                repo.store.saveSettings(repo.store.settings().copy(lastPuzzleId = puzzle.id))
                // Read back after the save, so this snapshot already carries the current lastPuzzleId.
                val settings = repo.store.settings()
                PuzzleUi(
                    puzzle = puzzle,
                    attempt = attempt,
                    inputMode = settings.inputMode,
                    discovered = progress.discovered,
                    showReverse = settings.showReverse,
                    rareFound = progress.rareFound,
                    packName = repo.packOf(puzzle.id)?.name,
                    treasury = repo.treasuryTotal(),
                )
            }
            _ui.value = s
        }
    }

    // ── selection (no game work — instant feel) ─────────────────────────────

    fun startTrace(id: Int) = set {
        // Starting a trace replaces any previous selection with just this coin; a solved attempt
        // ignores it.
        if (!it.attempt.solved) it.copy(selection = listOf(id))
        else it
    }

    fun traceEnter(id: Int) = set {
        val sel = it.selection
        when {
            // With selection [3, 5, 7]: entering 7 again does nothing, entering 5 (second to last)
            // backtracks to [3, 5], entering 3 is ignored as already used, and entering a new coin
            // appends it.
            sel.isEmpty() || sel.last() == id -> it
            sel.size >= 2 && sel[sel.size - 2] == id -> it.copy(selection = sel.dropLast(1))
            !sel.contains(id) -> it.copy(selection = sel + id)
            else -> it
        }
    }

    /**
     * With selection [3, 5, 7]: tapping 7 removes it, tapping 5 leaves the selection unchanged,
     * and tapping 9 gives [3, 5, 7, 9].
     */
    fun tapCoin(id: Int) = set {
        if (it.attempt.solved) return@set it
        val sel = it.selection
        val next = when {
            sel.lastOrNull() == id -> sel.dropLast(1)
            !sel.contains(id) -> sel + id
            else -> sel
        }
        it.copy(selection = next)
    }

    fun clearSelection() = set { it.copy(selection = emptyList()) }

    // ── submit ──────────────────────────────────────────────────────────────

    fun submit() {
        val current = ui() ?: return
        val ids = current.selection
        if (ids.isEmpty()) return
        val now = System.currentTimeMillis()
        // The engine call runs on the caller's thread; only the saves that follow are moved to IO.
        val result = game.submit(current.attempt, ids, now)

        when (result) {
            is SubmitResult.Rejected -> set {
                it.copy(
                    selection = emptyList(),
                    feedback = WordFeedback.Invalid(result.word, result.reason, ++token),
                    suggestion = if (result.reason == SubmitResult.Reason.NOT_A_WORD && result.word !in suggested)
                        SuggestionOffer(result.word, current.selection, current.attempt.faces)
                    else null,
                )
            }

            is SubmitResult.Accepted -> {
                val word = result.move.word
                // Newness is checked against rareFound for rare words and against discovered for
                // everyday ones, yet every accepted word joins discovered; the treasury grows by
                // one only for a rare word found for the first time.
                val rare = !game.solver.dictionary.isEveryday(word)
                val isNew = if (rare) word !in current.rareFound
                            else word !in current.discovered
                val newDiscovered = current.discovered + word
                val newRare = if (rare) current.rareFound + word else current.rareFound
                val progress = repo.store.progress(current.puzzle.id)

                var final = current.copy(
                    attempt = result.attempt,
                    discovered = newDiscovered,
                    selection = emptyList(),
                    feedback = WordFeedback.Accepted(word, isNew, rare, ++token),
                    hint = null,
                    // each coin of the move mapped to its position in the word
                    flipOrder = result.move.coins.withIndex().associate { (index, coin) -> coin to index },
                    suggestion = null,
                    rareFound = newRare,
                    treasury = current.treasury + if (rare && isNew) 1 else 0,
                )
                var updatedProgress = progress.copy(
                    discovered = newDiscovered,
                    rareFound = newRare,
                    lastPlayedAt = now,
                )

                if (result.solved) {
                    // Counts the discovered words, including this one, that belong to the puzzle's
                    // word book, and the result summary uses that count.
                    val foundTarget = newDiscovered.count { it in current.puzzle.wordBook }
                    val summary = game.result(result.attempt, foundTarget)
                    val isBetter = summary.isBetterThan(progress.best)
                    updatedProgress = updatedProgress.copy(
                        completions = progress.completions + 1,
                        best = if (isBetter) summary else progress.best,
                    )
                    // isNewBest needs an earlier best, so a first completion is never flagged as a
                    // new best.
                    final = final.copy(result = summary, isNewBest = isBetter && progress.best != null)
                }

                // State is published before any save, so the UI updates at once; progress is saved
                // and, when solved, a sync is started in the background.
                _ui.value = final
                persist(result.attempt)
                viewModelScope.launch(Dispatchers.IO) {
                    repo.store.saveProgress(updatedProgress)
                    if (result.solved) repo.syncInBackground(viewModelScope, current.puzzle.id)
                }
            }
        }
    }

    // ── suggestions ─────────────────────────────────────────────────────────

    fun suggestWord() {
        val current = ui() ?: return
        val offer = current.suggestion ?: return
        // Blocks double sends while a request is in flight or after it succeeded; a FAILED offer
        // may be sent again.
        if (offer.state == SuggestionState.SENDING || offer.state == SuggestionState.SENT) return
        set { it.copy(suggestion = offer.copy(state = SuggestionState.SENDING)) }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    repo.suggestWord(current.puzzle, offer.word, offer.coins, offer.faces)
                }.isSuccess
            }
            if (ok) suggested += offer.word
            // The outcome is applied only if the state still holds this same offer in SENDING; if
            // a later submit replaced or cleared it, the outcome is dropped, though a success is
            // still recorded in suggested.
            set { if (it.suggestion != offer.copy(state = SuggestionState.SENDING)) it
                else it.copy(suggestion = offer.copy(state = if (ok) SuggestionState.SENT else SuggestionState.FAILED)) }
        }
    }

    // ── force flip ──────────────────────────────────────────────────────────

    fun forceFlipAvailable(): Boolean = ui()?.let { game.canForceFlip(it.attempt) } == true

    /**
     * Checks run in order: solved does nothing, an active mode turns off, zero lives shows a
     * notice, and the stuck-only twist refuses while a clean route exists; turning the mode on
     * clears the selection.
     */
    fun toggleForceFlip() = set {
        when {
            it.attempt.solved -> it
            it.forceFlipMode -> it.copy(forceFlipMode = false)
            it.attempt.lives <= 0 -> it.copy(
                forceFlipMode = false,
                notice = "No lives left. Restart the puzzle to refill them.",
            )
            it.puzzle.twist == Twist.FORCE_FLIP_WHEN_STUCK && !game.canForceFlip(it.attempt) ->
                it.copy(
                    forceFlipMode = false,
                    notice = "Today's twist: Force Flip unlocks only when no clean route is left.",
                )
            else -> it.copy(selection = emptyList(), forceFlipMode = true, notice = null)
        }
    }

    fun forceFlip(coinId: Int) {
        val current = ui() ?: return
        // A null from the engine means the flip is not allowed, so the state stays unchanged; an
        // applied flip animates only this coin, at position 0.
        val next = game.forceFlip(current.attempt, coinId, System.currentTimeMillis()) ?: return
        var s = current.copy(
            attempt = next,
            feedback = null,
            hint = null,
            forceFlipMode = false,
            flipOrder = mapOf(coinId to 0),
            suggestion = null,
        )
        if (next.solved) {
            val progress = repo.store.progress(current.puzzle.id)
            // No word is added by a flip, so the snapshot's wordBookFound serves as the word book
            // count.
            val summary = game.result(next, current.wordBookFound)
            val isBetter = summary.isBetterThan(progress.best)
            s = s.copy(result = summary, isNewBest = isBetter && progress.best != null)
            viewModelScope.launch(Dispatchers.IO) {
                repo.store.saveProgress(
                    progress.copy(
                        completions = progress.completions + 1,
                        best = if (isBetter) summary else progress.best,
                    )
                )
                repo.syncInBackground(viewModelScope, current.puzzle.id)
            }
        }
        _ui.value = s
        persist(next)
    }

    // ── undo / hint / restart ───────────────────────────────────────────────

    fun undo() {
        val current = ui() ?: return
        val next = game.undo(current.attempt) ?: return
        val n = current.puzzle.coins.size
        val before = current.puzzle.coinSet.parseFaces(current.attempt.faces)
        val after = current.puzzle.coinSet.parseFaces(next.faces)
        // coins whose face changed, numbered from 1
        val changed = (0 until n).filter { ((before xor after) shr it) and 1 == 1 }.map { it + 1 }
        _ui.value = current.copy(attempt = next, selection = emptyList(), feedback = null,
            hint = null, forceFlipMode = false,
            flipOrder = changed.withIndex().associate { (index, coin) -> coin to index }, suggestion = null)
        persist(next)
    }

    fun hint() {
        val current = ui() ?: return
        if (current.puzzle.twist == Twist.NO_HINTS) {
            set { it.copy(notice = "Today's twist: no hints. You're on your own.") }
            return
        }
        // The hint is computed on Default; the engine returns an updated attempt together with the
        // hint, and that attempt replaces the current one.
        viewModelScope.launch {
            // A null hint leaves the state untouched, and so does one whose attempt a move or undo has since replaced.
            val (next, h) = withContext(Dispatchers.Default) { game.hint(current.attempt) } ?: return@launch
            if (ui()?.attempt != current.attempt) return@launch
            set { it.copy(attempt = next, hint = h, selection = emptyList(), forceFlipMode = false) }
            persist(next)
        }
    }

    fun askRestart(show: Boolean) = set { it.copy(confirmRestart = show) }

    /**
     * A restart always counts as a new attempt started, but counts as a restart only when the
     * abandoned attempt was unsolved; result and best flags are cleared.
     */
    fun restart() {
        val current = ui() ?: return
        val snapshot = game.newAttempt(System.currentTimeMillis())
        val progress = repo.store.progress(current.puzzle.id)
        _ui.value = current.copy(
            attempt = snapshot, selection = emptyList(), feedback = null,
            hint = null, forceFlipMode = false, flipOrder = emptyMap(),
            confirmRestart = false, notice = null, suggestion = null,
            result = null, isNewBest = false,
        )
        persist(snapshot)
        viewModelScope.launch(Dispatchers.IO) {
            repo.store.saveProgress(
                progress.copy(
                    attemptsStarted = progress.attemptsStarted + 1,
                    restarts = progress.restarts +
                        if (current.attempt.solved) 0 else 1,
                )
            )
        }
    }

    /**
     * Runs inside set, so with no snapshot loaded the lambda never runs and nothing is saved.
     */
    fun refreshSettings() = set {
        // Saved on every entry, not only at creation, so Continue names the puzzle opened last.
        val s = repo.store.settings().copy(lastPuzzleId = puzzleId).also(repo.store::saveSettings)
        it.copy(inputMode = s.inputMode, showReverse = s.showReverse)
    }

    fun toggleReverse() {
        // The new value comes from the current snapshot, defaulting to false before loading, and
        // is written to the stored settings on IO.
        val next = !(ui()?.showReverse ?: false)
        set { it.copy(showReverse = next) }
        viewModelScope.launch(Dispatchers.IO) {
            repo.store.saveSettings(repo.store.settings().copy(showReverse = next))
        }
    }

    fun openSheet(s: Sheet?) = set { it.copy(sheet = s) }
    fun dismissNotice() = set { it.copy(notice = null) }
    fun clearFeedback() = set { it.copy(feedback = null) }
    /**
     * Null when nothing is loaded yet or the repository has no puzzle after this one.
     */
    fun nextPuzzleId(): String? = ui()?.let { repo.nextAfter(it.puzzle.id)?.id }

    // ── internals ───────────────────────────────────────────────────────────

    private fun set(f: (PuzzleUi) -> PuzzleUi) {
        _ui.update { it?.let(f) } // atomic read-modify-write; avoids lost taps
    }

    private fun ui(): PuzzleUi? = _ui.value

    /**
     * Each call starts its own IO coroutine; callers ignore the returned Job.
     */
    private fun persist(attempt: Attempt): Job =
        viewModelScope.launch(Dispatchers.IO) { repo.store.saveAttempt(attempt) }
}
