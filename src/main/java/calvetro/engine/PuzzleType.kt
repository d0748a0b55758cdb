/*
 * Lists the two serializable puzzle kinds, normal and daily.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
enum class PuzzleType {
    NORMAL,
    DAILY,
    ;
}
