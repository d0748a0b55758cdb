/*
 * Sort options, each carrying its own readable label text.
 */
package com.calvetro.app.ui.home

internal enum class SortBy(val label: String) {
    NUMBER("Number"),
    DIFFICULTY("Difficulty"),
    COINS("Number of coins"),
}
