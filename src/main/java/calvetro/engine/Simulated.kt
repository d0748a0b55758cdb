package calvetro.engine

/**
 * Aggregated simulation metrics: outcome rates, averages for solved runs,
 * per-cell visit counts and the fair-way-home ratio.
 */
class Simulated(
    val solveRate: Double,
    val cleanRate: Double,
    val deadEndRate: Double,
    val stuckRate: Double,
    val gaveUpRate: Double,
    val avgMovesWhenSolved: Double,
    val avgForceFlips: Double,
    val visits: IntArray,
    val fairWayHome: Double,
)
