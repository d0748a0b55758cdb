/*
 * Breaks ties left by the previous comparator by createdAt, newest first.
 */
package com.calvetro.app.ui.home

import com.calvetro.app.data.Challenge

internal class CreatedAtDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues((b as Challenge).createdAt, (a as Challenge).createdAt)
}
