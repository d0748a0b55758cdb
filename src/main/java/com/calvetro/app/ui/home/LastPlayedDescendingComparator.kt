/*
 * Uses the previous comparator, and on ties puts the most recent lastPlayedAt first.
 */
package com.calvetro.app.ui.home

internal class LastPlayedDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues((b as PickerPuzzle).lastPlayedAt, (a as PickerPuzzle).lastPlayedAt)
}
