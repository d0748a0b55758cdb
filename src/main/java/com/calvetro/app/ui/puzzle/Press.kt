package com.calvetro.app.ui.puzzle

/** Kind of pointer press on the board. */
private enum class Press {
    /**
     * Reordering these constants changes their ordinals.
     */
    TAP,
    DRAG,
    HOLD,
}
