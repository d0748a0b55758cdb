package calvetro.engine

import kotlinx.serialization.Serializable

/**
 * One attempt at a puzzle, including its single undo snapshot and hint progress.
 */
@Serializable
data class Attempt(
    val puzzleId: String,
    val faces: String,
    val lives: Int,
    val log: List<LogEntry> = emptyList(),
    val undo: UndoPoint? = null,
    val hintsUsed: Int = 0,
    val hint: HintProgress? = null,
    val solved: Boolean = false,
    val startedAt: Long,
    val completedAt: Long? = null,
) {
    /** Counts word events. */
    val moves: Int get() = log.count { it.type == EntryType.WORD }
    /**
     * Force flips are logged but never counted as moves.
     */
    val forceFlips: Int get() = log.count { it.type == EntryType.FORCE_FLIP }
    /**
     * Solved attempts refuse undo even when a snapshot remains.
     */
    val canUndo: Boolean get() = !solved && undo != null
}
