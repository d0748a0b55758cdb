/*
 * Serializable value that ties a word to a puzzle id, dictionary version, coin ids and board
 * state.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class NewSuggestion(
    val word: String,
    val puzzleId: String,
    val dictionaryVersion: Int,
    val coinIds: List<Int>,
    val boardState: String,
)
