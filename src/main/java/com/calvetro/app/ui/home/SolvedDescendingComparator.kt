/*
 * Casts items to PickerPuzzle and orders them by solved, highest first.
 */
package com.calvetro.app.ui.home

internal class SolvedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as PickerPuzzle).solved, (a as PickerPuzzle).solved)
}
