/*
 * Maps an index to the content type that contentType gives the puzzle at that index.
 */
package com.calvetro.app.ui.home

internal class ChallengeDialogContentType(
    private val contentType: (PickerPuzzle) -> Any?,
    private val items: List<PickerPuzzle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
