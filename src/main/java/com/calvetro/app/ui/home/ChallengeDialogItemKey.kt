/*
 * Maps an index to the key that key gives the puzzle at that index.
 */
package com.calvetro.app.ui.home

internal class ChallengeDialogItemKey(
    private val key: (PickerPuzzle) -> Any,
    private val items: List<PickerPuzzle>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
