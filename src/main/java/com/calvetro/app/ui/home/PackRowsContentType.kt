package com.calvetro.app.ui.home

// Maps a list index to the content type of the pack row at that index.
internal class PackRowsContentType(
    private val contentType: (PackRow) -> String?,
    private val items: List<PackRow>,
) : (Int) -> Any? {
    /**
     * The index must address the same list the lazy list was sized from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
