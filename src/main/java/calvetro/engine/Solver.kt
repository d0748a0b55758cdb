package calvetro.engine

import java.util.concurrent.ConcurrentHashMap

/**
 * Strict BFS solver over coin face masks, with shortest-path counting.
 *
 * With [precompute] set before the first move lookup, moves are read from a table of every
 * coin subset and face combination, built once from the [Dictionary]'s anagram index.
 */
class Solver(val coinSet: CoinSet, val dictionary: Dictionary) {

    /** When true at the first move lookup, enumerate moves from the table (computed once, lazily). */
    var precompute: Boolean = false

    private val n = coinSet.n
    private val moveCache = ConcurrentHashMap<Int, List<Move>>()

    /** Built once on first use; null unless [precompute] was set by then. */
    private val table: Array<Array<Move>?>? by lazy { if (precompute) buildTable() else null }

    fun moves(mask: Int): List<Move> =
        moveCache.getOrPut(mask) { enumerateMoves(mask) }

    /**
     * Flipping is xor, so repeating a move undoes it.
     */
    fun apply(mask: Int, move: Move): Int = mask xor move.flipMask

    /**
     * Moves for every subset of 3..12 coins and every face choice on it,
     * indexed by `(subset shl n) or faces`.
     */
    private fun buildTable(): Array<Array<Move>?> {
        // Index packs the subset in the high n bits and its B-face bits in the low n; e.g. n=4,
        // subset 0b0111, faces 0b0010 gives 114.
        val table = arrayOfNulls<Array<Move>>(1 shl (n * 2))
        val idx = IntArray(n); val ls = CharArray(n); val letters = CharArray(n)
        for (subset in 1..coinSet.allMask) {
            val subsetSize = Integer.bitCount(subset)
            if (subsetSize in Rules.MIN_WORD_LENGTH..Dictionary.MAX_KEY_LETTERS) {
                var sub = subset
                while (true) {
                    var k = 0
                    for (i in 0 until n) if (subset shr i and 1 == 1) {
                        val c = coinSet.coins[i].letter(if (sub shr i and 1 == 1) Face.B else Face.A)
                        // letters is indexed by coin position because assignCoins reads it through
                        // idx.
                        letters[i] = c
                        idx[k] = i; ls[k] = c; k++
                    }
                    // Sorted letters form the anagram key, so every word spelled by this multiset
                    // comes from one lookup.
                    ls.sort(0, subsetSize)
                    val anas = dictionary.anagrams(Dictionary.key(ls, subsetSize))
                    if (anas != null) {
                        table[(subset shl n) or sub] = Array(anas.size) {
                            Move(anas[it], assignCoins(anas[it], idx, subsetSize, letters))
                        }
                    }
                    // Submasks run downward from subset; sub 0 (every coin on face A) is handled
                    // before the loop stops.
                    if (sub == 0) break
                    sub = (sub - 1) and subset
                }
            }
        }
        return table
    }

    /** Legal words available from `mask`, in deterministic order. */
    private fun enumerateMoves(mask: Int): List<Move> {
        val table = this.table
        if (table != null) {
            val out = ArrayList<Move>()
            for (sub in 1..coinSet.allMask) {
                // mask and sub picks this subset's current faces, matching the table's key;
                // subsets outside 3..12 or without anagrams hold null.
                table[(sub shl n) or (mask and sub)]?.let { out.addAll(it) }
            }
            out.sortWith(MOVE_ORDER)
            return out
        }
        val letters = CharArray(n) { coinSet.letter(mask, it) }
        val out = ArrayList<Move>()
        val idx = IntArray(n)
        val ls = CharArray(n)
        for (sub in 1..coinSet.allMask) {
            val size = Integer.bitCount(sub)
            if (size in Rules.MIN_WORD_LENGTH..Dictionary.MAX_KEY_LETTERS) {
                var k = 0
                for (i in 0 until n) if (sub shr i and 1 == 1) { idx[k] = i; ls[k] = letters[i]; k++ }
                ls.sort(0, k)
                dictionary.anagrams(Dictionary.key(ls, k))?.forEach { w ->
                    out += Move(w, assignCoins(w, idx, k, letters))
                }
            }
        }
        out.sortWith(MOVE_ORDER)
        return out
    }

    /** Assigns each letter of the word to an unused coin of the subset; returns 1-based coin ids. */
    private fun assignCoins(word: String, idx: IntArray, k: Int, letters: CharArray): List<Int> {
        val used = BooleanArray(k)
        return word.map { ch ->
            val a = (0 until k).first { !used[it] && letters[idx[it]] == ch }
            used[a] = true
            idx[a] + 1
        }
    }

    /**
     * Validate a player-built move: it must be a legal word, of adequate length,
     * spelled from `mask` using exactly the given coins. Returns null if invalid.
     */
    fun legalMove(mask: Int, coinIds: List<Int>): Move? {
        if (coinIds.size < Rules.MIN_WORD_LENGTH) return null
        if (coinIds.toSet().size != coinIds.size) return null
        // Range is checked before spelling, so spell only sees ids 1..n.
        if (coinIds.any { it !in 1..n }) return null
        val word = coinSet.spell(mask, coinIds)
        if (!dictionary.contains(word)) return null
        return Move(word, coinIds)
    }

    // ---- shortest path with path counting ----

    class ShortestResult(val length: Int, val pathCount: Long, val path: List<Move>)

    fun shortest(start: Int): ShortestResult? {
        val target = coinSet.targetMask
        /**
         * Already solved: zero moves and one empty path.
         */
        if (start == target) return ShortestResult(0, 1L, emptyList())
        /**
         * One face bit per coin, so 1 shl n states.
         */
        val dist = IntArray(1 shl n) { -1 }
        val count = LongArray(1 shl n)
        val levels = mutableListOf<IntArray>()
        dist[start] = 0
        count[start] = 1L
        var frontier = intArrayOf(start)
        var found = false
        /**
         * The target check waits until the whole level is expanded, so every same-level
         * predecessor adds to the target's count.
         */
        while (frontier.isNotEmpty() && !found) {
            levels += frontier
            val next = mutableListOf<Int>()
            for (m in frontier) {
                for (w in moves(m)) {
                    val t = apply(m, w)
                    if (dist[t] == -1) { dist[t] = dist[m] + 1; next += t }
                    // Only edges into the next level add counts; count[m] is already final because
                    // all its predecessors lie in earlier levels.
                    if (dist[t] == dist[m] + 1) count[t] = satAdd(count[t], count[m])
                    if (t == target) found = true
                }
            }
            frontier = next.toIntArray()
        }
        if (dist[target] == -1) return null
        /**
         * levels[d] holds exactly the states at distance d, which backtrack relies on.
         */
        return ShortestResult(dist[target], count[target], backtrack(target, dist, levels))
    }

    /** One shortest path's moves, taking the most-familiar word at each step. */
    private fun backtrack(target: Int, dist: IntArray, levels: List<IntArray>): List<Move> {
        val path = mutableListOf<Move>()
        var cur = target
        while (dist[cur] > 0) {
            var best: Move? = null
            var bestPrev = -1
            for (m in levels[dist[cur] - 1]) {
                for (w in moves(m)) {
                    if (apply(m, w) == cur && isBetter(w, best)) { best = w; bestPrev = m }
                }
            }
            // Never null, because every state at positive distance was first reached from a state
            // one level earlier.
            path += best!!
            cur = bestPrev
        }
        path.reverse()
        return path
    }

    /** Prefers the more familiar word, then an everyday word, then the earlier one in [MOVE_ORDER]. */
    private fun isBetter(w: Move, cur: Move?): Boolean {
        if (cur == null) return true
        val familiarityW = dictionary.familiarityOf(w.word)
        val familiarityCur = dictionary.familiarityOf(cur.word)
        // A higher familiarity value wins.
        if (familiarityW != familiarityCur) return familiarityW > familiarityCur
        val everw = dictionary.isEveryday(w.word)
        val everc = dictionary.isEveryday(cur.word)
        if (everw != everc) return everw
        return MOVE_ORDER.compare(w, cur) < 0
    }

    // ---- full analysis ----

    /**
     * BFS analysis from [start] over the whole reachable graph (moves cached via [moves]).
     * Reports the shortest distance and path count to the target, one preferred shortest path,
     * the words seen (split into everyday and other), each state's distance to the target,
     * and the [Metrics].
     */
    fun analyse(start: Int): Analysis {
        val target = coinSet.targetMask
        val dist = IntArray(1 shl n) { -1 }
        val count = LongArray(1 shl n)
        val levels = mutableListOf<IntArray>()
        val parents = HashMap<Int, MutableList<Int>>()
        val words = sortedSetOf<String>()
        var nodes = 0
        dist[start] = 0
        count[start] = 1L
        var frontier = intArrayOf(start)
        while (frontier.isNotEmpty()) {
            levels += frontier
            nodes += frontier.size
            val next = mutableListOf<Int>()
            for (m in frontier) {
                // The target is not expanded, so moves out of it add no words, parents or states.
                if (m == target) continue
                for (w in moves(m)) {
                    words += w.word
                    val t = apply(m, w)
                    // Duplicate parent entries appear when two moves lead to the same state; the
                    // reverse BFS skips revisits.
                    parents.getOrPut(t) { mutableListOf() }.add(m)
                    if (dist[t] == -1) { dist[t] = dist[m] + 1; next += t }
                    if (dist[t] == dist[m] + 1) count[t] = satAdd(count[t], count[m])
                }
            }
            frontier = next.toIntArray()
        }

        val solvable = dist[target] != -1
        val (common, advanced) = words.partition { dictionary.isEveryday(it) }
        if (!solvable) return Analysis(start, false, null, 0L, emptyList(), nodes, common, advanced, null, IntArray(1 shl n) { -1 })

        // reverse BFS from the target: distance to the target for every state that reaches it
        val distToTarget = IntArray(1 shl n) { -1 }
        distToTarget[target] = 0
        val queue = ArrayDeque<Int>(); queue.add(target)
        while (queue.isNotEmpty()) {
            val m = queue.removeFirst()
            for (p in parents[m].orEmpty()) {
                if (distToTarget[p] == -1) { distToTarget[p] = distToTarget[m] + 1; queue.add(p) }
            }
        }
        val path = backtrack(target, dist, levels)
        var deadEnds = 0
        // Dead ends are reached states with no route to the target.
        levels.forEach { level -> deadEnds += level.count { distToTarget[it] == -1 } }
        val metrics = Metrics.compute(this, start, path, distToTarget, deadEnds, nodes)
        return Analysis(start, true, dist[target], count[target], path, nodes, common, advanced, metrics, distToTarget)
    }

    companion object {
        // Orders by word, then by coin sequence.
        val MOVE_ORDER: Comparator<Move> = Comparator { a, b ->
            val byWord = a.word.compareTo(b.word)
            if (byWord != 0) return@Comparator byWord
            for (i in a.coins.indices) { val c = a.coins[i].compareTo(b.coins[i]); if (c != 0) return@Comparator c }
            0
        }

        /**
         * Counts saturate, so Long.MAX_VALUE means at least that many paths.
         */
        private fun satAdd(a: Long, b: Long): Long =
            if (Long.MAX_VALUE - a >= b) a + b else Long.MAX_VALUE  // guard overflow
    }
}
