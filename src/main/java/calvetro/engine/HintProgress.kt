package calvetro.engine

import kotlinx.serialization.Serializable

/**
 * How far the hint ladder has gone on a position. See [Hint.Letters].
 *
 * [faces] identifies the position; [level] is the rung already delivered.
 */
@Serializable
data class HintProgress(val faces: String, val level: Int)
