package com.calvetro.app.ui.puzzle

/** Submission state of a [SuggestionOffer]. */
enum class SuggestionState {
    /**
     * OFFERED is the default state of a new SuggestionOffer.
     */
    OFFERED, SENDING, SENT, FAILED
}
