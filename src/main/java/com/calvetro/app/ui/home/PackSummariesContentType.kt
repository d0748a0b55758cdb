package com.calvetro.app.ui.home

// Maps a list index to the content type of the pack summary at that index.
internal class PackSummariesContentType(
    private val contentType: (PackSummary) -> String?,
    private val items: List<PackSummary>,
) : (Int) -> Any? {
    /**
     * The index must address the same list the lazy list was sized from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
