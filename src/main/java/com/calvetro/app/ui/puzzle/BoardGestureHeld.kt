package com.calvetro.app.ui.puzzle

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Follow one contact. Yields `false` once it lifts, leaves the change stream
 * or strays past [slop]; as long as it stays down in place, it keeps waiting.
 */
internal suspend fun AwaitPointerEventScope.detectHeld(down: PointerInputChange, slop: Float): Boolean {
    var change: PointerInputChange?
    do {
        // A null match means the contact left the stream. That, a lift, or moving past slop ends
        // the loop, so every exit yields false.
        change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
    } while (change != null && change.pressed &&
        !((change.position - down.position).getDistance() > slop))
    return false
}
