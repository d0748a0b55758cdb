package calvetro.engine

import kotlinx.serialization.Serializable

/** A twist on the base rules, with a short label and its rule text. */
@Serializable
enum class Twist(val label: String, val rule: String) {
    /**
     * Entries serialize by constant name, so renaming one breaks previously stored values.
     */
    NO_HINTS("No hints", "No hints today — you're on your own."),
    FORCE_FLIP_WHEN_STUCK("Force Flip when stuck", "Force Flip unlocks only if no clean route remains."),
    ONE_LIFE("One life", "One Force Flip only, however big the board."),
}
