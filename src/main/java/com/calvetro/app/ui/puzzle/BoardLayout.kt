package com.calvetro.app.ui.puzzle

import androidx.compose.ui.geometry.Offset

/** Resolved geometry of the board: letter centers, their diameter and the button positions. */
internal data class BoardLayout(
    val centers: List<Offset>,
    val diameter: Float,
    val cancel: Offset,
    val submit: Offset,
    val cancelSolo: Offset,
    val buttonRadius: Float,
)
