package calvetro.engine

import kotlinx.serialization.Serializable

/** A coin with letter [a] showing face A and [b] showing face B. */
@Serializable
data class CoinDef(
    val id: Int,
    val a: Char,
    val b: Char,
    val gold: Face,
) {
    /**
     * Face A reads [a]; any other face reads [b].
     */
    fun letter(face: Face): Char = if (face == Face.A) a else b

    /** Canonical identity for this coin definition: both letters sorted, then the gold letter. */
    val definitionKey: String
        get() = listOf(a, b).sorted().joinToString("") + ":" + letter(gold)
}
