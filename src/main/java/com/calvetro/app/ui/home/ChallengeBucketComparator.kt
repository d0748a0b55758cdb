/*
 * Compares two items cast to Challenge by bucket(outcome), lowest bucket first.
 */
package com.calvetro.app.ui.home

import com.calvetro.app.data.Challenge

internal class ChallengeBucketComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(bucket((a as Challenge).outcome), bucket((b as Challenge).outcome))
}
