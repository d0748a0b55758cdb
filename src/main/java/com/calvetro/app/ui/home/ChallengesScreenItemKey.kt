package com.calvetro.app.ui.home

/**
 * Maps a list index to its row's key; out-of-range indexes throw.
 */
internal class ChallengesScreenItemKey(
    private val key: (ChallengeRow) -> Any,
    private val items: List<ChallengeRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items.get(index)
        val itemKey = key.invoke(item)
        return itemKey
    }
}
