/*
 * Lays out and draws the puzzle board of coins, and feeds the current input state to a gesture
 * handler. layoutBoard picks coin centres, a coin diameter and the positions of the cancel and
 * submit buttons from the coin count and the available size. Five coins go on a pentagram, six or
 * more on an ellipse, and fewer sit in centred rows. Board remembers that layout and hands
 * MutableState holders for drag, peek, trace and cancel hover to boardGestures, then reads them
 * back to draw the trace line, the coins, the hint badges, the peek callout and the round buttons.
 * CoinView animates each coin's face changes as a mid-turn swap.
 */
package com.calvetro.app.ui.puzzle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.calvetro.app.R
import com.calvetro.app.data.InputMode
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.FwIcons
import com.calvetro.app.ui.theme.cinzel
import calvetro.engine.Hint
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Row sizes for the row layout, listed top to bottom. Past 12 the result is (n + 3) / 4 full rows
 * of four, so n = 13 gives four rows and 16 slots; layoutBoard keeps only the first n slots.
 */
private fun rowsFor(n: Int): List<Int> = when {
    n == 3 -> listOf(3)
    n == 4 -> listOf(2, 2)
    n == 5 -> listOf(3, 2)
    n == 6 -> listOf(3, 3)
    n == 7 -> listOf(4, 3)
    n == 8 -> listOf(3, 2, 3)
    n == 9 -> listOf(3, 3, 3)
    n == 10 -> listOf(3, 4, 3)
    n == 11 -> listOf(4, 3, 4)
    n <= 12 -> listOf(4, 4, 4)
    else -> List((n + 3) / 4) { 4 }
}

/** Five coins on a pentagram, sized so they stay clear of the board edges. */
private fun starLayout(n: Int, w: Float, boardH: Float, density: Float): Pair<List<Offset>, Float> {
    // R is half the smaller board side, so the star fits a square centred in the board.
    val R = min(w, boardH) / 2f
    val s = sin(PI / n).toFloat()
    // Solving 2·s·starR = 1.3·diameter with starR = R − 0.55·diameter gives this, so
    // neighbouring centres are 1.3 diameters apart and the outer coin edge sits 0.05·diameter inside R.
    // For n = 5 and R = 500: s ≈ 0.588, diameter ≈ 588 / 1.947 ≈ 302, starR ≈ 334, unless the cap is
    // lower.
    val diameter = min(s * 2f * R / (s * 1.1f + 1.3f), 124f * density)
    val starR = R - 0.55f * diameter
    // The points sit at sines of −1, −0.309 and 0.809 of starR, which is uneven above and below
    // the centre. Moving the centre down by 0.1·starR roughly balances the top point against the
    // two lowest ones.
    val centerY = boardH / 2f + 0.1f * starR
    val centers = List(n) { i ->
        val ang = (-PI / 2 + i * 2 * PI / n)
        Offset(w / 2 + cos(ang).toFloat() * starR, sin(ang).toFloat() * starR + centerY)
    }
    return centers to diameter
}

/** Coins spaced at equal arc length around an ellipse; the coin size is refined over a few passes. */
private fun ringLayout(n: Int, w: Float, boardH: Float, density: Float): Pair<List<Offset>, Float> {
    // Starting guess for the diameter. Each pass derives the margin from the previous diameter and
    // then a new diameter from the resulting arc step, so the size and the ellipse settle together
    // over four passes.
    var diameter = 110f * density
    var centers: List<Offset> = emptyList()
    repeat(4) {
        val cx = w / 2
        val margin = diameter * 0.6f
        val rx = cx - margin
        val cy = boardH / 2
        // The vertical radius is capped at 1.35 times the horizontal one, so a tall board still
        // gets a moderate oval rather than a thin one.
        val ry = min(cy - margin, 1.35f * rx)
        val samples = 720
        val xs = FloatArray(samples + 1); val ys = FloatArray(samples + 1)
        val cum = FloatArray(samples + 1)
        // Samples the ellipse as a 720-segment polyline from the top, clockwise. cum[i] is the arc
        // length up to sample i, and cum[samples] is the full perimeter, since the last sample is
        // back at the top.
        for (i in 0..samples) {
            val ang = -PI / 2 + i * 2 * PI / samples
            xs[i] = cos(ang).toFloat() * rx + cx
            ys[i] = sin(ang).toFloat() * ry + cy
            if (i > 0) cum[i] = cum[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        }
        // Example: a perimeter of 2000 px with n = 8 gives step = 250, so diameter = 250 / 1.3 ≈
        // 192 px unless the cap is smaller.
        val step = cum[samples] / n
        // j only moves forward across the coins, because targets increase. Each coin takes the
        // first sample whose arc length reaches its target, and coin 1 (target 0) lands on the top
        // sample.
        var j = 0
        centers = List(n) { k ->
            val target = k * step
            // The j < samples bound keeps the index inside the arrays.
            while (j < samples && cum[j] < target) j++
            Offset(xs[j], ys[j])
        }
        // Coin diameter follows the arc step between neighbours, capped.
        diameter = min(step / 1.3f, 124f * density)
    }
    return centers to diameter
}

/** Places the coins above the controls strip and the cancel/submit buttons inside it. */
private fun layoutBoard(n: Int, w: Float, h: Float, controlsH: Float, density: Float): BoardLayout {
    // Buttons are vertically centred in the controls strip at the bottom. Their radius is 34% of
    // the strip height, capped at 30 dp; an 84 dp strip gives about 28.6 dp.
    val buttonY = h - controlsH / 2
    val buttonR = min(0.34f * controlsH, 30f * density)

    // cancel and submit sit 1.6 radii either side of the centre, which leaves a gap of 1.2 radii
    // between them. cancelSolo is the centred position used when cancel is shown alone.
    fun result(centers: List<Offset>, diameter: Float) = BoardLayout(
        centers = centers,
        diameter = diameter,
        cancel = Offset(w / 2 - buttonR * 1.6f, buttonY),
        submit = Offset(w / 2 + buttonR * 1.6f, buttonY),
        cancelSolo = Offset(w / 2, buttonY),
        buttonRadius = buttonR,
    )

    // The star and ring layouts use only the board area above the controls strip.
    if (n == 5) {
        val (centers, diameter) = starLayout(n, w, h - controlsH, density)
        return result(centers, diameter)
    }

    if (n >= 6) {
        val (centers, diameter) = ringLayout(n, w, h - controlsH, density)
        return result(centers, diameter)
    }

    // Below this point n is at most 4, so the coins are placed in rows.
    val rows = rowsFor(n)
    val cols = rows.max()
    // Equal neighbouring rows are shifted half a step against each other.
    val staggered = rows.zipWithNext().any { it.first == it.second }

    val boardH = h - controlsH
    // Column width leaves room for the half-step stagger plus 0.35 of a column of side margin. For
    // n = 4 (rows 2, 2) and w = 1000 this is 1000 / 2.85 ≈ 351, capping the diameter at 0.84 · 351
    // ≈ 295.
    val colW = w / (cols + (if (staggered) 0.5f else 0f) + 0.35f)
    val rowH = boardH / (rows.size + 0.25f)
    val diameter = min(min(0.84f * colW, rowH * 0.8f), density * 124f)
    // The steps are the smaller of the cell size and a fixed multiple of the diameter, so a capped
    // coin does not leave its neighbours spread far apart.
    val hStep = min(colW, 1.28f * diameter)
    val vStep = min(rowH, 1.18f * diameter)
    // Vertically centres the block of rows within the board height.
    val top = (boardH - (rows.size - 1) * vStep) / 2f
    val slots = ArrayList<Offset>()
    for ((ri, cnt) in rows.withIndex()) {
        // Each row is centred horizontally. When staggered, even rows shift left by a quarter step
        // and odd rows right by a quarter step, so neighbours end up half a step apart.
        val rowLeft = (w - (cnt - 1) * hStep) / 2f + (if (staggered) { if (ri % 2 == 0) -hStep / 4 else hStep / 4 } else 0f)
        for (ci in 0 until cnt) slots.add(Offset(ci * hStep + rowLeft, ri * vStep + top))
    }

    // Drops unused slots when the rows hold more than n places.
    return result(slots.take(n), diameter)
}

/** Nearest coin whose center lies within slop × radius of the point. */
internal fun coinAt(layout: BoardLayout, r: Float, at: Offset, slop: Float): Int? {
    // Returns a 1-based coin number, matching ui.selection and the hint coin ids. It returns null
    // when no centre is within r · slop, and the earlier coin wins an exact tie.
    var best: Int? = null
    var bestDist = Float.MAX_VALUE
    layout.centers.forEachIndexed { i, c ->
        val d = hypot(at.x - c.x, at.y - c.y)
        if (d < r * slop && d < bestDist) { best = i + 1; bestDist = d }
    }
    return best
}
/**
 * Only the centred cancelSolo position is tested, with a hit radius of 1.5 button radii, so the
 * target is larger than the drawn button.
 */
internal fun inCancel(layout: BoardLayout, at: Offset) = hypot(at.x - layout.cancelSolo.x,
    at.y - layout.cancelSolo.y) < layout.buttonRadius * 1.5f

/**
 * Draws the board and routes touches through boardGestures. Tracing, tapping and force flips are
 * reported through the callbacks, and the submit, cancel and reverse-toggle buttons call their own
 * callbacks directly.
 */
@Composable
fun Board(
    ui: PuzzleUi,
    onTraceStart: (Int) -> Unit,
    onTraceEnter: (Int) -> Unit,
    onTraceEnd: (Boolean) -> Unit,   // true = released over cancel
    onTap: (Int) -> Unit,
    onForceFlip: (Int) -> Unit,
    onSubmitTap: () -> Unit,
    onCancelTap: () -> Unit,
    onToggleReverse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = ui.puzzle.coinSet
    val mask = ui.mask
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // These MutableState holders are passed to boardGestures as objects, so the gesture coroutine
    // can write them. The delegated vals below read them and recompose the board.
    val peekingState = remember { mutableStateOf<Int?>(null) }
    val peeking by peekingState
    val peekActiveState = remember { mutableStateOf(false) }
    val peekActive by peekActiveState
    val dragPosState = remember { mutableStateOf<Offset?>(null) }
    val dragPos by dragPosState
    val traceActiveState = remember { mutableStateOf(false) }
    val traceActive by traceActiveState
    val cancelHoverState = remember { mutableStateOf(false) }
    val cancelHover by cancelHoverState

    // Coins outlined by the current hint.
    val hint = ui.hint
    // Hint coin ids are 1-based, as they are compared with idx + 1 below and index centers with
    // coin − 1.
    val hintOutline: Set<Int> = when (hint) {
        is Hint.Nudge -> setOf(hint.coinId)
        is Hint.Letters -> hint.move.coins.toSet()
        else -> emptySet()
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val controlsH = with(density) { 84.dp.toPx() }
        // The layout is recomputed only when the coin count or the board size changes.
        val layout = remember(cs.n, w, h) { layoutBoard(cs.n, w, h, controlsH, density.density) }
        val r = layout.diameter / 2f

        // Latest values for the gesture handler, which restarts only when the layout changes.
        val uiNow = rememberUpdatedState(ui)
        val traceStartNow = rememberUpdatedState(onTraceStart)
        val traceEnterNow = rememberUpdatedState(onTraceEnter)
        val traceEndNow = rememberUpdatedState(onTraceEnd)
        val tapNow = rememberUpdatedState(onTap)
        val flipNow = rememberUpdatedState(onForceFlip)
        // Keying pointerInput on layout restarts the gesture handler only when coins move. The
        // rememberUpdatedState holders above let it read the newest ui and callbacks without
        // restarting.
        Box(Modifier.fillMaxSize().pointerInput(layout) {
            boardGestures(haptics, uiNow, layout, r, peekActiveState, peekingState, flipNow, tapNow,
                traceActiveState, traceStartNow, dragPosState, cancelHoverState, traceEnterNow, traceEndNow)
        }) {
            // Trace line, brighter towards its newest segment.
            val trace = ui.selection.map { layout.centers[it - 1] } + listOfNotNull(dragPos.takeIf { traceActive })
            // Tap mode keeps the line visible between taps, whereas trace mode shows it only
            // during a drag.
            if (trace.size >= 2 && (traceActive || ui.inputMode == InputMode.TAP)) {
                Canvas(Modifier.fillMaxSize()) {
                    // The line turns to the danger colour while the finger hovers over cancel.
                    val band = if (cancelHover) Fw.danger else Fw.cyan
                    for (i in 0 until trace.size - 1) {
                        // Segment opacity grows from 0.35 + 0.65 / (size − 1) up to 1 for the
                        // newest segment; three points give 0.675 and then 1.0.
                        val age = 0.35f + 0.65f * (i + 1) / (trace.size - 1)
                        val a = trace[i]; val b = trace[i + 1]
                        val tube = Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y) }
                        // Three strokes per segment, all scaled by the coin radius: a wide faint
                        // halo, a mid band and a thin white core.
                        drawPath(tube, band.copy(alpha = 0.18f * age), style = Stroke(r * 0.62f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawPath(tube, band.copy(alpha = 0.60f * age), style = Stroke(r * 0.26f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawPath(tube, Color.White.copy(alpha = 0.90f * age), style = Stroke(r * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }

            // Coins; all of them dim their letter while a peek is held.
            layout.centers.forEachIndexed { idx, center ->
                val pos = idx + 1
                // Each coin's face, gold flag and reverse letter come from the coin set under the
                // current mask.
                CoinView(
                    letter = cs.letter(mask, idx),
                    gold = cs.isGold(mask, idx),
                    reverseLetter = cs.reverseLetter(mask, idx),
                    showReverse = ui.showReverse,
                    peek = peekActive,
                    diameter = with(density) { layout.diameter.toDp() },
                    selected = ui.selection.contains(pos),
                    glow = hintOutline.contains(pos),
                    tilt = ui.forceFlipMode,
                    flipDelayMs = (ui.flipOrder[pos] ?: 0) * 70,
                    modifier = Modifier.offset { IntOffset((center.x - r).roundToInt(), (center.y - r).roundToInt()) },
                )
            }

            // Order badges on the coins of a letters hint.
            if (hint is Hint.Letters) hint.move.coins.forEachIndexed { i, coin ->
                val c = layout.centers[coin - 1]
                // The 22 dp badge size in pixels, used to centre the badge on a point right of and
                // above the coin centre.
                val badge = with(density) { 22.dp.toPx() }
                Box(
                    Modifier.offset { IntOffset((c.x + r * 0.55f - badge / 2).roundToInt(), (c.y - r * 0.95f).roundToInt()) }.size(22.dp)
                        .background(Fw.gold, CircleShape), contentAlignment = Alignment.Center,
                ) { Text("${i + 1}", color = Fw.night, style = TextStyle(fontWeight = FontWeight.Bold)) }
            }

            // Callout for the peeked coin; keeps the last coin while fading out.
            var lastPeek by remember { mutableStateOf<Int?>(null) }
            // lastPeek keeps the previously peeked coin after peeking becomes null, so the
            // fade-out still has content to draw.
            if (peeking != null) lastPeek = peeking
            // Fades in over 90 ms and out over 160 ms.
            AnimatedVisibility(peeking != null, enter = fadeIn(tween(90)), exit = fadeOut(tween(160))) {
                lastPeek?.let { pk ->
                    PeekCallout(layout.centers[pk - 1], layout.diameter, cs.reverseLetter(mask, pk - 1), !cs.isGold(mask, pk - 1))
                }
            }

            // Switches the small reverse-letter badges on or off for all coins.
            IconButton(onClick = onToggleReverse, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(
                    rememberVectorPainter(if (ui.showReverse) FwIcons.eyeOpen else FwIcons.eyeClosed),
                    if (ui.showReverse) "Hide reverse letters" else "Show reverse letters",
                    tint = Color.White.copy(alpha = if (ui.showReverse) 0.95f else 0.60f),
                )
            }

            // Cancel only exists while a selection is being traced or tapped.
            val tracing = ui.selection.isNotEmpty() && (traceActive || ui.inputMode == InputMode.TAP)
            // In tap mode, cancel sits on the left of the cancel/submit pair; during a trace it is
            // centred alone, where inCancel tests for it.
            val cancelCenter = if (ui.inputMode == InputMode.TAP) layout.cancel else layout.cancelSolo
            // Only tap mode gives cancel a click handler. During a trace it enlarges while
            // hovered, and releasing over it is reported through onTraceEnd(true).
            if (tracing) RoundTarget(
                at = cancelCenter,
                size = with(density) { (layout.buttonRadius * 2).toDp() },
                color = Fw.danger,
                active = cancelHover,
                onClick = if (ui.inputMode == InputMode.TAP) onCancelTap else null,
            ) { Icon(rememberVectorPainter(FwIcons.backspace), "Cancel", tint = Color.White) }
            // Submit button for tap input, shown once something is selected.
            if (ui.inputMode == InputMode.TAP && ui.selection.isNotEmpty()) RoundTarget(
                at = layout.submit,
                size = with(density) { (layout.buttonRadius * 2).toDp() },
                color = Fw.success,
                active = false,
                onClick = onSubmitTap,
            ) { Icon(rememberVectorPainter(FwIcons.check), "Submit", tint = Color.White) }
        }
    }
}

/**
 * Draws one coin: a base image and a letter, an optional reverse-letter badge, a hint glow, a
 * selection overlay and a peek pill. Face changes run a delayed half turn that swaps the face
 * while the coin is edge-on.
 */
@Composable
fun CoinView(
    letter: Char, gold: Boolean, reverseLetter: Char, showReverse: Boolean, peek: Boolean, diameter: Dp,
    selected: Boolean, glow: Boolean, tilt: Boolean, flipDelayMs: Int, modifier: Modifier = Modifier,
) {
    // Shown face (letter, gold, reverse letter); it switches while the coin is edge-on.
    val target = Triple(letter, gold, reverseLetter)
    // shown lags behind target and changes only at the midpoint of a flip.
    var shown by remember { mutableStateOf(target) }
    val rot = remember { Animatable(0f) }                  // 0 → visible face
    // A new target cancels any flip still running. The next flip continues from the current angle
    // rather than restarting from 0. A face that changes back before the swap turns the coin back to rest.
    LaunchedEffect(target) {
        // If the target matches what is already shown, for example after the face changed back
        // mid-turn, the coin just rotates back to rest.
        if (target == shown) { rot.animateTo(0f, tween(150)); return@LaunchedEffect }
        // The per-coin delay staggers flips across the board by flip order.
        delay(flipDelayMs.toLong())
        rot.animateTo(90f, tween(150, easing = FastOutLinearInEasing))   // turn to edge-on
        // The swap happens at 90°, where the coin is edge-on and the change cannot be seen.
        shown = target
        // Jumping from 90° to −90° is also invisible edge-on, so the new face turns in from the
        // opposite side.
        rot.snapTo(-90f)
        rot.animateTo(0f, tween(210, easing = LinearOutSlowInEasing))    // new face turns in and settles
    }

    val pulse = rememberInfiniteTransition(label = "coin")
    // The glow breathes between 55% and 100% over 700 ms each way. The wobble rocks ±4° every 160
    // ms and is used only in tilt mode.
    val glowAlpha by pulse.animateFloat(0.55f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse")
    val wobble by pulse.animateFloat(-4f, 4f, infiniteRepeatable(tween(160), RepeatMode.Reverse), label = "wobble")
    // The low damping ratio of 0.45 lets the selection scale overshoot 1.08 before settling.
    val selectScale by animateFloatAsState(if (selected) 1.08f else 1f, spring(0.45f, 500f), label = "sel")

    // edge is 1 flat and 0 edge-on. Mid-flip the scale is 1 + 0.14 · edge, so 45° gives 1.07 and
    // edge-on gives 1.0; a coin at rest stays at exactly 1.
    val edge = 1f - abs(rot.value) / 90f
    val flipBump = 1f + (if (rot.value == 0f) 0f else edge) * 0.14f  // scale pop while flipping
    val density = LocalDensity.current

    Box(modifier.size(diameter), contentAlignment = Alignment.Center) {
        // requiredSize lets the glow extend 1.35× past the coin box instead of being shrunk to it.
        if (glow) Canvas(Modifier.requiredSize(diameter * 1.35f).alpha(glowAlpha)) {
            drawCircle(Brush.radialGradient(listOf(Fw.goldBright.copy(alpha = 0.75f), Color.Transparent)), radius = size.minDimension / 2)
        }
        Box(
            Modifier.size(diameter).graphicsLayer {
                rotationY = rot.value
                // The camera distance is scaled by density, so the perspective of the Y rotation
                // looks the same across screens.
                cameraDistance = 14f * this.density
                scaleX = selectScale * flipBump; scaleY = selectScale * flipBump
                rotationZ = if (tilt) wobble else 0f
            },
            contentAlignment = Alignment.Center,
        ) {
            // The base image follows the shown face, so it swaps together with the letter at the
            // edge-on moment.
            Image(
                painterResource(if (shown.second) R.drawable.coin_gold_base else R.drawable.coin_dark_base),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
            // While any peek is held, every coin letter fades to 18%.
            val dimAlpha by animateFloatAsState(if (peek) 0.18f else 1f, tween(150), label = "dim")
            // Cinzel Black, lifted a hair.
            Text(
                shown.first.toString(),
                modifier = Modifier.offset(y = -diameter * 0.015f),
                color = (if (shown.second) Fw.letterOnGold else Fw.letterOnDark).copy(alpha = dimAlpha),
                style = TextStyle(
                    fontSize = with(density) { (diameter * 0.50f).toSp() },
                    fontWeight = FontWeight.Black, fontFamily = cinzel,
                ),
            )
            // Reverse badge in the bottom-end corner, coloured in the opposite treatment to the
            // coin: dark-coin letters on gold coins and bright gold on dark ones.
            if (showReverse) Box(
                Modifier.align(Alignment.BottomEnd).offset(-diameter * 0.02f, -diameter * 0.02f)
                    .size(diameter * 0.32f).background(Fw.night, CircleShape).border(1.5.dp, if (shown.second) Fw.textDim else Fw.goldDeep, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(shown.third.toString(), color = if (shown.second) Fw.letterOnDark else Fw.goldBright,
                style = TextStyle(fontSize = with(density) {
                    (diameter * 0.18f).toSp()
                }, fontWeight = FontWeight.Black, fontFamily = cinzel)) }
        }
        // Peek pill with the reverse letter, in the opposite treatment of the coin face.
        AnimatedVisibility(peek, enter = fadeIn(tween(110)), exit = fadeOut(tween(160))) {
            // The pill keeps the artwork's 360:154 aspect at 95% of the coin width.
            Box(Modifier.size(width = diameter * 0.95f, height = diameter * 0.95f * 154f / 360f),
                contentAlignment = Alignment.Center) {
                Image(painterResource(R.drawable.coin_peek_pill), null, Modifier.fillMaxSize())
                Text(
                    shown.third.toString(), color = if (shown.second) Fw.letterOnDark else Fw.goldBright,
                    style = TextStyle(fontSize = with(density) { (diameter * 0.24f).toSp() },
                        fontWeight = FontWeight.Black, fontFamily = cinzel),
                )
            }
        }
        // Selection overlay.
        if (selected) Image(
            painterResource(R.drawable.coin_selected_overlay), null,
            Modifier.size(diameter * 1.06f).scale(selectScale),
        )
    }
}

/** Enlarged reverse-letter pill hovering above the peeked coin, popping in on appearance. */
@Composable
private fun PeekCallout(at: Offset, diameter: Float, letter: Char, gold: Boolean) {
    val density = LocalDensity.current
    val pillWidth = diameter * 1.25f
    // Same 360:154 artwork aspect as the in-coin pill, but 1.25× the coin diameter wide.
    val pillHeight = pillWidth * 154f / 360f            // artwork aspect
    val appear = remember { Animatable(0.6f) }
    // The pop-in from 0.6 scale runs when the callout enters composition. Moving the peek to
    // another coin while it is visible only relocates it.
    LaunchedEffect(Unit) { appear.animateTo(1f, spring(0.55f, 700f)) }   // elastic pop-in
    val pillW = with(density) { pillWidth.toDp() }
    val pillH = with(density) { pillHeight.toDp() }
    // Kept inside the viewport at the top edge.
    val top = max(0f, at.y - diameter * 0.5f - pillHeight * 1.05f)
    Box(
        Modifier.offset {
            IntOffset(
                (at.x - pillWidth / 2).roundToInt(),
                top.roundToInt(),
            )
        }.size(width = pillW, height = pillH).scale(appear.value),
        contentAlignment = Alignment.Center,
    ) {
        // The letter size follows the pill height. A true gold flag draws it in bright gold,
        // otherwise in the dark-coin letter colour.
        Image(painterResource(R.drawable.coin_peek_pill), "Reverse letter", Modifier.fillMaxSize())
        Text(
            letter.toString(),
            color = if (gold) Fw.goldBright else Fw.letterOnDark,
            style = TextStyle(fontSize = with(density) { (pillHeight * 0.52f).toSp() },
                fontWeight = FontWeight.Black, fontFamily = cinzel),
        )
    }
}

@Composable
private fun RoundTarget(at: Offset, size: Dp, color: Color, active: Boolean, onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    // The target grows to 1.25× while active, with a default-stiffness spring.
    val scale by animateFloatAsState(if (active) 1.25f else 1f, spring(0.5f), label = "target")
    val density = LocalDensity.current
    // Half the size in pixels, so the offset centres the circle on at.
    val half = with(density) { (size / 2f).toPx() }
    // The scale comes before background and border, so the drawn circle grows with it. The click
    // handler is attached only when onClick is given.
    Box(
        Modifier.offset { IntOffset((at.x - half).roundToInt(), (at.y - half).roundToInt()) }
            .size(size)
            .scale(scale)
            .background(color, CircleShape).border(2.dp, Color.White.copy(alpha = 0.35f), CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { content() }
}
