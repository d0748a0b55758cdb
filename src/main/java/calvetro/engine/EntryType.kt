/*
 * Marks each log entry as a spelled word or a forced single-coin flip.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
enum class EntryType { WORD, FORCE_FLIP }
