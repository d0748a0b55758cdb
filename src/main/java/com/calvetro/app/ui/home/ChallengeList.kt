package com.calvetro.app.ui.home

/**
 * What the challenges screen shows: its [rows] and whether it is [offline].
 */
internal class ChallengeList(
    val rows: List<ChallengeRow>,
    val offline: Boolean,
)
