package com.calvetro.app.data

import android.content.Context
import calvetro.engine.Dictionary
import calvetro.engine.Game
import calvetro.engine.PackInfo
import calvetro.engine.Puzzle
import calvetro.engine.Solver
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Loads puzzles from bundled assets, builds them into playable [Game]s against the bundled
 * dictionary, and tracks availability — a pack opens once enough of the previous pack is solved.
 */
class Repository(private val context: Context) {

    val store = ProgressStore(context.filesDir)
    val api = Api(store)

    /**
     * Loaded on first access and held for the Repository's lifetime; a missing packs.json or daily
     * queue yields empty lists instead of failing.
     */
    private val content: Pair<List<Pack>, List<Puzzle>> by lazy {
        val packInfos: List<PackInfo> = runCatching {
            context.assets.open("packs.json").bufferedReader().use {
                Puzzle.json.decodeFromString(ListSerializer(PackInfo.serializer()), it.readText())
            }
        }.getOrDefault(emptyList())
        val packs = packInfos.map { Pack(it, loadPuzzles(it.file)) }
        val dailies: List<Puzzle> = runCatching { loadPuzzles("daily-queue.json") }.getOrDefault(emptyList())
        // Reconcile stored progress against the bundled content's fingerprints.
        store.reconcile((packs.flatMap { it.puzzles } + dailies).associate { it.id to fingerprintOf(it) })
        // Dates are compared as strings, which orders ISO dates chronologically.
        packs to dailies.sortedBy { it.date }
    }

    // Cached per dictionary version.
    private val dictionaries = ConcurrentHashMap<Int, Dictionary>()
    /**
     * Changes whenever the dictionary version, seed, start or any coin's faces or gold flag
     * changes, so progress saved against older content of the same id is treated as stale.
     */
    private fun fingerprintOf(p: Puzzle): String =
        "${p.dictionaryVersion}:${p.seed}:${p.start}:" + p.coins.joinToString("") { "${it.a}${it.b}${it.gold}" }
    private val games = ConcurrentHashMap<String, Game>()

    val packs: List<Pack> get() = content.first
    val allPuzzles: List<Puzzle> get() = packs.flatMap { it.puzzles }

    fun account(): Account? = store.account()

    fun pack(index: Int): Pack? = packs.find { it.index == index }
    fun solvedIn(pack: Pack): Int = pack.puzzles.count { store.progress(it.id).completions > 0 }

    /** The first pack is always open; later packs open once the previous pack's unlock threshold is solved. */
    fun isUnlocked(pack: Pack): Boolean {
        if (pack.index <= 1) return true
        // A gap in pack numbering leaves the later pack open.
        val prev = pack(pack.index - 1) ?: return true
        return solvedIn(prev) >= PackInfo.unlockThreshold(prev.puzzles.size)
    }

    /**
     * Surplus solves show as 0 remaining, not a negative count.
     */
    fun solvesToUnlockNext(pack: Pack): Int = (PackInfo.unlockThreshold(pack.puzzles.size) - solvedIn(pack)).coerceAtLeast(0)

    /** Every dated puzzle up to and including today, newest first. */
    fun dailies(today: LocalDate = LocalDate.now()): List<Puzzle> =
        content.second.filter { LocalDate.parse(it.date) <= today }.sortedByDescending { it.date }

    /** Today's daily puzzle, if the daily queue has one. */
    fun todaysDaily(today: LocalDate = LocalDate.now()): Puzzle? =
        content.second.find { it.date == today.toString() }

    /**
     * Pack puzzles are searched before dailies, so an id present in both resolves to the pack
     * copy.
     */
    fun puzzle(id: String): Puzzle? = allPuzzles.find { it.id == id }
        ?: content.second.find { it.id == id }

    /** The playable dictionary for a version (cached). The main dictionary asset must be bundled. */
    fun dictionary(version: Int): Dictionary = dictionaries.getOrPut(version) {
        Dictionary.parse(
            version,
            readAsset("calvetro-dict-v$version.txt")!!,
            readAsset("calvetro-core-v$version.txt"),
            readAsset("calvetro-familiarity-v$version.txt"),
        )
    }

    private fun readAsset(name: String): String? =
        runCatching { context.assets.open(name).bufferedReader().use { it.readText() } }.getOrNull()

    /** A game for a puzzle, cached so the same in-progress game is returned. Uses the
     *  bundled dictionary pinned to the puzzle's build version. */
    fun game(p: Puzzle): Game = games.getOrPut(p.id) {
        // Keyed by puzzle id, so repeated calls return the same game with its state intact.
        Game(p, Solver(p.coinSet, dictionary(p.dictionaryVersion)))
    }

    /** Total rare finds across all puzzles. */
    fun treasuryTotal(): Int = store.allProgress().values.sumOf { it.rareFound.size }

    /** The next puzzle after [id] in its pack, or the first of the next unlocked pack. Null if none. */
    fun nextAfter(id: String): Puzzle? {
        val pack = packOf(id) ?: return null
        if (!isUnlocked(pack)) return null
        val i = pack.puzzles.indexOfFirst { it.id == id }
        pack.puzzles.getOrNull(i + 1)?.let { return it }
        val next = pack(pack.index + 1) ?: return null
        return if (isUnlocked(next)) next.puzzles.firstOrNull() else null
    }

    fun packOf(id: String): Pack? = packs.find { pack -> pack.puzzles.any { it.id == id } }

    // --- sync ---

    /** Push local progress and adopt the server's merged copy. No-op when not signed in. Pass
     *  [only] to push just one changed puzzle (a play) instead of every puzzle's progress. */
    suspend fun syncProgress(only: String? = null) {
        if (account() == null) return
        // Packs and dailies alike; the pack copy wins an id present in both, as in puzzle().
        val byId = (content.second + allPuzzles).associateBy { it.id }
        val all = store.allProgress()
        val local = all.values
            .filter { only == null || it.puzzleId == only }
            .mapNotNull { p -> byId[p.puzzleId]?.let { SyncedProgress.of(p, fingerprintOf(it)) } }
        val merged = api.syncProgress(local)
        // Adopt merged progress, but drop anything for a puzzle we no longer have, and anything
        // built from different content — fingerprint mismatch.
        val kept = merged.filter { m ->
            val p = byId[m.puzzleId] ?: return@filter false
            (m.fingerprint == null || m.fingerprint == fingerprintOf(p))
        }
        // Merged entries override local ones with the same puzzle id, while local puzzles missing
        // from the server's reply are kept as they were.
        store.replaceAllProgress(all + kept.associate { it.puzzleId to it.toProgress() })
    }

    // --- challenges ---

    fun challenges(): List<Challenge> = store.challenges()
    fun unseenChallenges(): Int = challenges().count { !it.outgoing && !it.seen }

    suspend fun refreshChallenges(): List<Challenge> {
        if (account() == null) return emptyList()
        return api.challenges().also { store.saveChallenges(it) }
    }

    suspend fun sendChallenge(username: String, puzzleId: String): Challenge {
        // Make sure the server has the sender's progress, then send the challenge.
        runCatching { syncProgress(puzzleId) }
        val ch = api.challenge(username, puzzleId)
        // A failed refresh still returns the created challenge.
        runCatching { refreshChallenges() }
        return ch
    }

    suspend fun markChallengesSeen() {
        if (account() == null) return
        // Runs before the local update, so a server failure leaves local seen flags untouched.
        api.markChallengesSeen()
        // Only incoming challenges are marked, matching what unseenChallenges counts.
        store.saveChallenges(challenges().map { if (!it.outgoing) it.copy(seen = true) else it })
    }

    suspend fun deleteChallenge(id: String) {
        api.deleteChallenge(id)
        store.saveChallenges(challenges().filterNot { it.id == id })
    }

    // --- word suggestions ---

    suspend fun suggestWord(puzzle: Puzzle, word: String, coinIds: List<Int>, boardState: String) {
        api.suggestWord(word, puzzle.id, puzzle.dictionaryVersion, coinIds, boardState)
    }

    /** Best-effort background push; swallows errors so UI actions stay instant. */
    fun syncInBackground(scope: CoroutineScope, only: String? = null) {
        scope.launch(Dispatchers.IO) { runCatching { syncProgress(only) } }
    }

    private fun loadPuzzles(asset: String): List<Puzzle> =
        context.assets.open(asset).bufferedReader()
            .use { Puzzle.json.decodeFromString(ListSerializer(Puzzle.serializer()), it.readText()) }
}
