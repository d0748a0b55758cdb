package calvetro.engine

/** Outcome of submitting a word. */
sealed class SubmitResult {
    /** The word was accepted and applied. [solved] tells whether the target was reached. */
    data class Accepted(val attempt: Attempt, val move: Move, val solved: Boolean) : SubmitResult()

    /** Why a submitted word was rejected. */
    enum class Reason { TOO_SHORT, NOT_A_WORD, BAD_SELECTION, FINISHED }

    /** The word was not accepted. [reason] describes what happened. */
    data class Rejected(val word: String, val reason: Reason) : SubmitResult()
}
