package com.calvetro.app.ui.puzzle

/** A pending suggestion: a word, its coins and faces, and its submission state. */
data class SuggestionOffer(
    val word: String,
    val coins: List<Int>,
    val faces: String,
    val state: SuggestionState = SuggestionState.OFFERED,
)
