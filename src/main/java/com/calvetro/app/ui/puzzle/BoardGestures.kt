package com.calvetro.app.ui.puzzle

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calvetro.app.data.InputMode

// Pointer handling for the board: holding empty board peeks all coins,
// holding a coin peeks that coin. A tap force-flips in force-flip mode or
// taps the coin in tap input mode; otherwise a drag traces across coins and
// ends by reporting whether the finger was lifted over the cancel area.
internal suspend fun PointerInputScope.boardGestures(
    haptics: HapticFeedback,
    state: State<PuzzleUi>,
    layout: BoardLayout,
    r: Float,
    peekAll: MutableState<Boolean>,
    peekCoin: MutableState<Int?>,
    cbForce: State<(Int) -> Unit>,
    cbTap: State<(Int) -> Unit>,
    tracing: MutableState<Boolean>,
    cbStart: State<(Int) -> Unit>,
    finger: MutableState<Offset?>,
    overCancel: MutableState<Boolean>,
    cbEnter: State<(Int) -> Unit>,
    cbEnd: State<(Boolean) -> Unit>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val ui = state.value
        if (ui.attempt.solved) return@awaitEachGesture
        val slop = viewConfiguration.touchSlop

        // Touch-down uses a larger slop (1.08f) than the 0.7f used while tracing.
        val coin = coinAt(layout, r, down.position, slop = 1.08f)
        if (coin == null) {
            // Holding empty board until the timeout peeks; anything else ends the gesture.
            val outcome = withTimeoutOrNull(330) { detectHeld(down, slop) }
            if (outcome != null) return@awaitEachGesture
            peekAll.value = true
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            while (true) {
                val ev = awaitPointerEvent()
                ev.changes.forEach { it.consume() }
                if (ev.changes.none { it.pressed }) break
            }
            peekAll.value = false
            return@awaitEachGesture
        }
        // If no result comes within 330 ms, the press counts as a hold.
        val press = withTimeoutOrNull(330) { detectPress(down, slop) } ?: Press.HOLD
        if (press == Press.HOLD) {
            peekCoin.value = coin
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // The peek lasts until every finger is up, not just the first. All changes are
            // consumed so other handlers ignore the gesture.
            while (true) {
                val ev = awaitPointerEvent()
                ev.changes.forEach { it.consume() }
                if (ev.changes.none { it.pressed }) break
            }
            peekCoin.value = null
            return@awaitEachGesture
        }
        if (ui.forceFlipMode) {
            // Force-flip mode only reacts to taps.
            if (press == Press.TAP) cbForce.value(coin)
            return@awaitEachGesture
        }
        if (ui.inputMode == InputMode.TAP) {
            if (press == Press.TAP) {
                cbTap.value(coin)
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            return@awaitEachGesture
        }
        // In the remaining input mode, taps do nothing; only a drag starts a trace.
        if (press != Press.DRAG) return@awaitEachGesture
        // Follow the finger, reporting each newly entered coin.
        tracing.value = true
        cbStart.value(coin)
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        var pos = down.position
        var last = coin
        while (true) {
            val ev = awaitPointerEvent()
            // Only the pointer that started the trace is followed; other fingers are not consumed.
            val change = ev.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                // Cancel is judged from the last move position, not the release event's position.
                // With no moves it is the touch-down point.
                val cancel = inCancel(layout, pos)
                // Overlay state is cleared before cbEnd runs.
                tracing.value = false; finger.value = null; overCancel.value = false
                cbEnd.value(cancel)
                break
            }
            change.consume()
            pos = change.position
            finger.value = pos
            overCancel.value = inCancel(layout, pos)
            // Entering a coin uses a tighter test (0.7f) than leaving one (1.0f). Between the two,
            // last is kept, so wobbling on a coin's edge is not reported again.
            val id = coinAt(layout, r, pos, slop = 0.7f)
            if (id != null && id != last) {
                cbEnter.value(id)
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                last = id
            } else if (id == null && coinAt(layout, r, pos, slop = 1.0f) == null) {
                // Finger left the coins entirely — the next return into a
                // coin must hop again, even back over the same one.
                last = -1
            }
        }
    }
}
