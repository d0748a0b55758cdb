/*
 * Serializable pack record, with a helper that gives sixty percent of a size, rounded up.
 */
package calvetro.engine

import kotlinx.serialization.Serializable
import kotlin.math.ceil

@Serializable
data class PackInfo(val index: Int, val id: String, val name: String, val file: String, val size: Int) {
  companion object {
    const val UNLOCK_FRACTION = 0.6
    /**
     * Example: size 7 gives 4.2, which ceil turns into 5.
     */
    fun unlockThreshold(size: Int) = ceil(size * UNLOCK_FRACTION).toInt()
  }
}
