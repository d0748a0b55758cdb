/*
 * Holds one serializable log record: index, type, coins, before/after strings, and optional word
 * and letters.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

/**
 * The word and letter fields have null defaults, so they may be absent when decoding.
 */
@Serializable
data class LogEntry(
  val index: Int,
  val type: EntryType,
  val word: String? = null,
  val coins: List<Int>,
  val before: String,
  val after: String,
  val fromLetter: Char? = null,
  val toLetter: Char? = null,
)
