/*
 * Serializable user settings; kotlinx.serialization fills any field missing from decoded input
 * with its default.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val inputMode: InputMode = InputMode.SWIPE,
    val lastPuzzleId: String? = null,
    val showReverse: Boolean = false
)
