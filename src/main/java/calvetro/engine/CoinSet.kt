package calvetro.engine

/**
 * Coin set plus bit-mask state helpers. A state is an Int where bit i is set when
 * coin i+1 shows [Face.B].
 */
class CoinSet(val coins: List<CoinDef>) {
    val n = coins.size
    /**
     * One bit per coin: three coins give 0b111 = 7.
     */
    val allMask = (1 shl n) - 1
    /**
     * Bit i is set where coin i+1 has gold face B, so the solved state equals this mask.
     */
    val targetMask: Int = run {
        var m = 0
        coins.forEachIndexed { i, c -> if (c.gold == Face.B) m = m or (1 shl i) }
        m
    }

    init {
        // At most 16 coins, so every state fits in the low bits of an Int.
        require(n in 1..16) { "Unsupported coin count $n" }
        // Ids must equal position + 1 because spell maps id k to index k - 1.
        coins.forEachIndexed { i, c -> require(c.id == i + 1) { "Coin ids must be 1..n in order" } }
    }

    /**
     * A clear bit reads as A, so mask 0 shows every coin's A face.
     */
    fun face(mask: Int, i: Int): Face = if (mask shr i and 1 == 1) Face.B else Face.A
    fun letter(mask: Int, i: Int): Char = coins[i].letter(face(mask, i))
    fun reverseLetter(mask: Int, i: Int): Char = coins[i].letter(face(mask, i).other)
    fun isGold(mask: Int, i: Int): Boolean = face(mask, i) == coins[i].gold

    fun isSolved(mask: Int): Boolean = mask == targetMask

    /** Number of coins not showing their gold face. */
    fun darkCount(mask: Int): Int = Integer.bitCount((mask xor targetMask) and allMask)

    /** Visible letters as a string, index order. */
    fun letters(mask: Int): String = String(CharArray(n) { letter(mask, it) })

    /** Faces as a compact string like "AB" (A=false,B=true). */
    fun faces(mask: Int): String = String(CharArray(n) { face(mask, it).name[0] })

    fun parseFaces(s: String): Int {
        // Character i is coin i+1 and only 'A' or 'B' is accepted, so "BA" parses to 1.
        require(s.length == n) { "Face string '$s' does not match $n coins" }
        var m = 0
        s.forEachIndexed { i, c ->
            when (c) {
                'A' -> {}
                'B' -> m = m or (1 shl i)
                else -> error("Bad face '$c'")
            }
        }
        return m
    }

    /** Human-readable attempt formatting. Gold coins get a marker like "K*". */
    fun describe(mask: Int): String =
        (0 until n).joinToString(" ") { i ->
            "${letter(mask, i)}${if (isGold(mask, i)) "*" else ""}"
        }

    /** Word read from the visible letters of the coins with the given 1-based [coinIds], in order. */
    fun spell(mask: Int, coinIds: List<Int>): String =
        String(CharArray(coinIds.size) { letter(mask, coinIds[it] - 1) })
}
