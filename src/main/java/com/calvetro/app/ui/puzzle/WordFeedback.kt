/*
 * Feedback on a submitted word: accepted with flags, or invalid with the engine's reason.
 */
package com.calvetro.app.ui.puzzle

import calvetro.engine.SubmitResult

sealed class WordFeedback {
    /**
     * Part of each subclass's data-class equality, so equal words with different tokens compare
     * unequal.
     */
    abstract val token: Long

    data class Accepted(
        val word: String,
        val isNew: Boolean,
        val isRare: Boolean,
        override val token: Long,
    ) : WordFeedback()

    data class Invalid(
        val word: String,
        val reason: SubmitResult.Reason,
        override val token: Long,
    ) : WordFeedback()
}
