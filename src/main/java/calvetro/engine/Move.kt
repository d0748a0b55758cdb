package calvetro.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Move(val word: String, val coins: List<Int>) {
  // Bit (coin - 1) is set for every coin the move flips; derived from coins, so not serialized.
  @Transient
  val flipMask: Int = coins.fold(0) { mask, coin -> mask or (1 shl (coin - 1)) }
  /**
   * Built fresh on every access; duplicate coins collapse, as in flipMask.
   */
  val coinSet: Set<Int> get() = coins.toSet()
}
