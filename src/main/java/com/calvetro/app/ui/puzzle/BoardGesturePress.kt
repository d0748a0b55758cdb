package com.calvetro.app.ui.puzzle

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Observe one contact until it lifts ([Press.TAP]) or strays past [slop] ([Press.DRAG]).
 *
 * If the pointer has left the change stream, treat it as a tap.
 */
internal suspend fun AwaitPointerEventScope.detectPress(down: PointerInputChange, slop: Float): Press {
    var change: PointerInputChange?
    do {
        // A distance exactly equal to slop still counts as in place. Only a still-pressed change
        // beyond slop becomes DRAG.
        change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
    } while (change != null && change.pressed &&
        !((change.position - down.position).getDistance() > slop))
    return if (change == null || !change.pressed) Press.TAP else Press.DRAG
}
