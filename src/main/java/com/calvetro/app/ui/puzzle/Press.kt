package com.calvetro.app.ui.puzzle

/** Kind of pointer press on the board. */
internal enum class Press {
    /**
     * Reordering these constants changes their ordinals.
     */
    TAP,
    DRAG,
    HOLD,
}
