package com.calvetro.app.ui.home

// Maps a list index to the key of the pack row at that index.
internal class PackRowsKey(
    private val key: (PackRow) -> Any,
    private val items: List<PackRow>,
) : (Int) -> Any {
    /**
     * The index must fall within items. Compose needs each returned key unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
