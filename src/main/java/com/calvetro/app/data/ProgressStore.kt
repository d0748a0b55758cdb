package com.calvetro.app.data

import calvetro.engine.Attempt
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The on-device store, kept in JSON files under [dir].
 *
 * What lives here:
 *  - the **in-progress attempt** for each puzzle, so a half-solved board
 *    survives the app being killed;
 *  - the **completed progress** for every puzzle;
 *  - the **paired account** and the **received challenges**;
 *  - the **settings**.
 */
class ProgressStore(private val dir: File) {
    private val json = Json {
        // Stored keys the current classes lack are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Created up front so attempt writes always have a parent directory.
     */
    private val attemptsDir = File(dir, "attempts").apply { mkdirs() }
    private val progressFile = File(dir, "progress.json")
    private val settingsFile = File(dir, "settings.json")
    // The paired-account blob.
    private val accountFile = File(dir, "account.json")
    // Cache of the parsed account file, behind a nullable box so "there is no
    // account" is a remembered state rather than a re-read.
    private var accountCache: Cached? = null
    /**
     * A null accountCache means "not read yet"; Cached(null) means "read, no account".
     */
    private class Cached(val value: Account?)
    // The received-challenge inbox blob.
    private val challengesFile = File(dir, "challenges.json")

    private val progressSer = MapSerializer(String.serializer(), PuzzleProgress.serializer())
    private val challengesSer = ListSerializer(Challenge.serializer())

    // Kept in memory: the map is parsed once and mutated in place; each save
    // rewrites the file.
    private var progressCache: MutableMap<String, PuzzleProgress>? = null

    // ---- Attempt (one per puzzle) --------------------------------------------

    @Synchronized
    fun attempt(puzzleId: String): Attempt? =
        read(File(attemptsDir, "$puzzleId.json"))?.let {
            // Unparsable attempt JSON reads as null, the same as no saved attempt.
            runCatching { json.decodeFromString(Attempt.serializer(), it) }.getOrNull()
        }

    @Synchronized
    fun saveAttempt(a: Attempt) =
        write(File(attemptsDir, "${a.puzzleId}.json"), json.encodeToString(Attempt.serializer(), a))

    // ---- Progress (all puzzles) ----------------------------------------------

    @Synchronized
    fun allProgress(): Map<String, PuzzleProgress> {
        progressCache?.let { return it }
        val parsed = read(progressFile)?.let {
            runCatching { json.decodeFromString(progressSer, it) }.getOrNull()
        }
        // A missing or unparsable file yields an empty map, which is cached; the next save
        // overwrites that file.
        return (parsed?.toMutableMap() ?: mutableMapOf()).also { progressCache = it }
    }

    /**
     * An unknown puzzle gets a fresh PuzzleProgress, which is not stored until saved.
     */
    fun progress(puzzleId: String): PuzzleProgress =
        allProgress()[puzzleId] ?: PuzzleProgress(puzzleId)

    @Synchronized
    fun saveProgress(p: PuzzleProgress) {
        // The cast holds because allProgress returns the cached mutable map itself, so this edit
        // also updates the cache.
        val map = allProgress() as MutableMap<String, PuzzleProgress>      // the cache; mutating it mutates the store
        map[p.puzzleId] = p
        write(progressFile, json.encodeToString(progressSer, map))
    }

    // ---- Paired account ------------------------------------------------------

    /** The stored credential; null when this phone has never paired. */
    @Synchronized
    fun account(): Account? {
        accountCache?.let { return it.value }
        val loaded = read(accountFile)?.let {
            runCatching { json.decodeFromString(Account.serializer(), it) }.getOrNull()
        }
        accountCache = Cached(loaded)
        return loaded
    }

    @Synchronized
    fun saveAccount(a: Account?) {
        // The cache is set before the file changes, so account() returns this value without
        // reading the file again.
        accountCache = Cached(a)
        if (a == null) accountFile.delete()
        else write(accountFile, json.encodeToString(Account.serializer(), a))
    }

    // ---- Received challenges --------------------------------------------------

    @Synchronized
    fun challenges(): List<Challenge> =
        read(challengesFile)?.let {
            // Not cached; the file is parsed on every call.
            runCatching { json.decodeFromString(challengesSer, it) }.getOrNull()
        } ?: emptyList()

    @Synchronized
    fun saveChallenges(list: List<Challenge>) =
        write(challengesFile, json.encodeToString(challengesSer, list))

    /**
     * Replaces the local progress map wholesale. The in-memory cache and the
     * file are written together, so a later [allProgress] sees the new keys,
     * not the old.
     */
    @Synchronized
    fun replaceAllProgress(all: Map<String, PuzzleProgress>) {
        // A copy, so later saveProgress edits never reach the caller's map.
        progressCache = all.toMutableMap()
        write(progressFile, json.encodeToString(progressSer, all))
    }

    // ---- Settings ------------------------------------------------------------

    @Synchronized
    fun settings(): Settings =
        read(settingsFile)?.let {
            runCatching { json.decodeFromString(Settings.serializer(), it) }.getOrNull()
        } ?: Settings()

    @Synchronized
    fun saveSettings(s: Settings) =
        write(settingsFile, json.encodeToString(Settings.serializer(), s))

    // ---- Content reconciliation ----------------------------------------------

    /**
     * Compares the given puzzle fingerprints with the ones recorded by the
     * previous call. Any stored attempt or progress for a puzzle whose
     * fingerprint differs is discarded, then the new fingerprints are recorded.
     */
    @Synchronized
    fun reconcile(fingerprints: Map<String, String>) {
        val known = File(dir, "fingerprints.json")
            .let { read(it) }
            ?.let { runCatching { json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }.getOrNull() }
            ?: emptyMap()
        // Unchanged fingerprints mean nothing is deleted or rewritten.
        if (known == fingerprints) return
        val all = allProgress() as MutableMap<String, PuzzleProgress>
        for ((puzzleId, fp) in fingerprints) {
            // A puzzle missing from the recorded map counts as changed, so with no fingerprints
            // file yet every listed puzzle loses its attempt and progress. Puzzles recorded
            // earlier but absent now are kept.
            if (known[puzzleId] != fp) {
                File(attemptsDir, "$puzzleId.json").delete()
                all.remove(puzzleId)
            }
        }
        write(progressFile, json.encodeToString(progressSer, all))
        write(File(dir, "fingerprints.json"), json.encodeToString(MapSerializer(String.serializer(), String.serializer()), fingerprints))
    }

    // ---- IO ------------------------------------------------------------------

    private fun read(f: File): String? = if (f.exists()) f.readText() else null

    private fun write(f: File, text: String) {
        // Write a sibling temp file, then swap it in.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(text)
        // If the rename fails, the old file is deleted and the rename tried once more; the second
        // result is not checked.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}
