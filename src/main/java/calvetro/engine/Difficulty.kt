/*
 * Serializable difficulty levels; reordering entries changes their ordinals and comparison order.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
enum class Difficulty {
    EASY,
    MEDIUM,
    HARD,
    EXPERT,
}
