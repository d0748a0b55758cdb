/*
 * Maps an index to the content type that contentType gives the challenge row at that index.
 */
package com.calvetro.app.ui.home

internal class ChallengesScreenContentType(
    private val contentType: (ChallengeRow) -> Any?,
    private val items: List<ChallengeRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
