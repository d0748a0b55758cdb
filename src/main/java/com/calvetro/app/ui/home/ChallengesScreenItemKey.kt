/*
 * Maps an index to the key that key gives the challenge row at that index.
 */
package com.calvetro.app.ui.home

internal class ChallengesScreenItemKey(
    private val key: (ChallengeRow) -> Any,
    private val items: List<ChallengeRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
