/*
 * Builds a serializable snapshot from a Simulated result, rounding the rates to three decimals and
 * the move and flip averages to two.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
data class PlayerMetrics(
  val solveRate: Double, val cleanRate: Double, val deadEndRate: Double,
  val stuckRate: Double, val gaveUpRate: Double,
  val avgMoves: Double, val avgForceFlips: Double, val fairWayHome: Double,
) {
  companion object {
    fun of(s: Simulated) = PlayerMetrics(
      round3(s.solveRate), round3(s.cleanRate), round3(s.deadEndRate), round3(s.stuckRate), round3(s.gaveUpRate),
      round2(s.avgMovesWhenSolved), round2(s.avgForceFlips), round3(s.fairWayHome),
    )
    /**
     * Math.round rounds half up to a long, so 0.12345 scales to 123.45, rounds to 123 and divides
     * back to 0.123.
     */
    private fun round3(d: Double) = Math.round(d * 1000) / 1000.0
    private fun round2(d: Double) = Math.round(d * 100) / 100.0
  }
}
