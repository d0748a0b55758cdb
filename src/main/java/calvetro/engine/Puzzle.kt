package calvetro.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/**
 * A generated puzzle: everything the engine and UI need.
 */
@Serializable
data class Puzzle(
    val id: String,
    val type: PuzzleType,
    val pack: Int? = null,
    /** Shown as the puzzle number when present, unless the puzzle is a DAILY one with a [date]. */
    val number: Int? = null,
    /** ISO date "yyyy-MM-dd"; the displayed number of a DAILY puzzle is derived from it (DD MM YY). */
    val date: String? = null,
    val seed: Long,
    val dictionaryVersion: Int,
    val coins: List<CoinDef>,
    val start: String,
    val target: String,
    val startingLives: Int,
    val solvable: Boolean,
    val optimalMoves: Int,
    val uniqueOptimal: Boolean,
    val optimalPathCount: Long,
    val canonicalSolution: List<Move>,
    val wordBook: List<String>,
    val rareWords: List<String> = emptyList(),
    val difficulty: Difficulty,
    val twist: Twist? = null,
    val metrics: Metrics,
    val generator: String,
) {
    /**
     * Not written to JSON; the initializer rebuilds it from coins whenever a Puzzle is constructed
     * or decoded.
     */
    @Transient
    val coinSet: CoinSet = CoinSet(coins)

    /**
     * Parsed again on every access, not cached.
     */
    val startMask: Int get() = coinSet.parseFaces(start)

    /** Label for the puzzle (e.g. "6306"): DD MM YY for DAILY puzzles, else the number, else the id. */
    val displayNumber: String get() = when {
        // Assumes date has at least ten characters in yyyy-MM-dd form; a shorter string throws
        // StringIndexOutOfBoundsException.
        type == PuzzleType.DAILY && date != null -> date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) // DD MM YY
        else -> number?.toString() ?: id
    }

    /** Word count by length, sorted by length, e.g. {3:13, 4:10, ...}. */
    fun wordBookCountsByLength(): Map<Int, Int> =
        wordBook.groupingBy { it.length }.eachCount().toSortedMap()

    companion object {
        val json = Json {
            // Unknown fields in the input are skipped rather than failing the decode.
            ignoreUnknownKeys = true
            // Defaulted fields such as rareWords and twist are still written out.
            encodeDefaults = true
        }
        val prettyJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

    }
}
