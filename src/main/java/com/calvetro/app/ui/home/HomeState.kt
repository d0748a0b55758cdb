/*
 * Bundles pack rows, pack summaries, a treasury count and challenges as one value.
 */
package com.calvetro.app.ui.home

import com.calvetro.app.data.Challenge

internal class HomeState(
    val rows: List<PackRow>,
    val packs: List<PackSummary>,
    val treasury: Int,
    val challenges: List<Challenge>,
)
