package com.calvetro.app.ui.home

/**
 * Maps a list index to its puzzle's content type, possibly null.
 */
internal class ChallengeDialogContentType(
    private val contentType: (PickerPuzzle) -> Any?,
    private val items: List<PickerPuzzle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        val itemContentType = contentType.invoke(item)
        return itemContentType
    }
}
