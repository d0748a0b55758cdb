/*
 * Serializable record of a faces string, lives, log size and optional hint progress.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
data class UndoPoint(
    val faces: String,
    val lives: Int,
    val logSize: Int,
    val hint: HintProgress?
)
