package com.calvetro.app.ui.home

// Maps a list index to the key of the pack summary at that index.
internal class PackSummariesKey(
    private val key: (PackSummary) -> Any,
    private val items: List<PackSummary>,
) : (Int) -> Any {
    /**
     * The index must fall within items. Compose needs each returned key unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
