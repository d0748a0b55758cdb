/*
 * Draws the coin "minting" UI for puzzle words: a stats-row chip showing a coin count that pops,
 * an overlay animation that flies a word-stamped coin along an arc, and a section listing minted
 * words as coins. MintFlight and TreasuryChip share MINT_MS. The flight lasts MINT_MS, while the
 * chip waits MINT_MS minus 60 ms after its bumpKey changes. So if the caller changes bumpKey when
 * a flight starts, the pop plays just before the coin arrives. MintedCoin draws every coin and
 * sizes its text from the coin size.
 */
package com.calvetro.app.ui.puzzle

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetro.app.R
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.cinzel
import kotlinx.coroutines.delay
import kotlin.math.sin
import kotlin.math.roundToInt

/** Treasury chip in the stats row — coin sprite + count; bumps when a coin lands. */
@Composable
fun TreasuryChip(count: Int, bumpKey: Any?, modifier: Modifier = Modifier) {
    // Unkeyed remember keeps one scale animation across bumps, so a new bump snaps the same value
    // instead of creating a fresh one.
    val pop = remember { Animatable(1f) }
    // Restarts on every bumpKey change, cancelling any pending delay or spring. A null key, such
    // as before any coin is minted, plays no bump.
    LaunchedEffect(bumpKey) {
        if (bumpKey == null) return@LaunchedEffect
        // With MINT_MS at 900 this waits 840 ms.
        delay(MINT_MS.toLong() - 60L)    // land just before the flight finishes
        pop.snapTo(1.35f)
        // A damping ratio of 0.4 overshoots below 1 before settling, giving a bounce.
        pop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 500f))
    }
    Row(
        modifier = modifier
            .scale(pop.value)
            .background(Fw.nightRaised, RoundedCornerShape(50))
            .border(1.dp, Fw.goldDeep, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.coin_gold_base),
            contentDescription = "Treasury",
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text(count.toString(), color = Fw.goldBright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Duration in milliseconds, used by both the flight tween and the chip's bump delay.
 */
const val MINT_MS = 900

/** In-puzzle flight: the coin arcs from [from] to [to], shrinking and turning as it goes.
 *  Overlay coordinates only. */
@Composable
fun MintFlight(word: String, from: Offset, to: Offset, key: Any, onDone: () -> Unit) {
    // Keyed on key, so a new flight starts again from 0.
    val t = remember(key) { Animatable(0f) }
    // onDone runs only after the animation completes. If key changes or the flight leaves
    // composition, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(key) { t.animateTo(1f, tween(MINT_MS, easing = FastOutSlowInEasing)); onDone() }
    val density = LocalDensity.current
    val size = 72.dp
    val p = t.value
    val x = from.x + (to.x - from.x) * p
    // The sine term is 0 at p=0 and p=1, so the coin starts and ends exactly on from and to. At
    // p=0.5 it peaks 60 dp above the straight-line midpoint; p is already eased, so the arc
    // follows the easing.
    val y = from.y + (to.y - from.y) * p - sin(p * Math.PI).toFloat() * with(density) { 60.dp.toPx() }
    // Shrinks from full size to 0.28, so the 72 dp coin lands about 20 dp wide.
    val scale = 1f - 0.72f * p
    // Half the unscaled size is subtracted so the path point is the coin's centre; graphicsLayer
    // scales around that centre by default.
    val half = with(density) { (size / 2).toPx() }
    Box(Modifier.fillMaxSize()) {
        MintedCoin(
            word, size,
            Modifier
                .offset { IntOffset((x - half).roundToInt(), (y - half).roundToInt()) }
                .graphicsLayer { scaleX = scale; scaleY = scale; rotationZ = p * 25f },
        )
    }
}

/** The word stamped over a gold-coin base. */
@Composable
fun MintedCoin(word: String, size: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // For example, a three-letter word on a 72 dp coin gets 72 × 0.26 ≈ 18.7 dp text, while words
    // of six or more letters drop to 0.15.
    val fraction = when {
        word.length <= 3 -> 0.26f
        word.length <= 5 -> 0.20f
        else -> 0.15f
    }
    // Density.toSp divides by fontScale, so the text keeps its dp proportion to the coin whatever
    // the system font scale.
    val fontSize = with(density) { (size * fraction).toSp() }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Decorative base image; the stamped word carries the content.
        Image(painterResource(R.drawable.coin_gold_base), null, Modifier.fillMaxSize())
        Text(
            word,
            color = Fw.letterOnGold,
            style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Black, fontFamily = cinzel),
        )
    }
}

/** Rare Finds section: this puzzle's minted words, or a short explanation if none yet. */
@Composable
fun RareFindsSection(found: Set<String>) {
    Text(
        "RARE FINDS IN THIS PUZZLE · ${found.size}",
        color = Fw.goldBright, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    if (found.isEmpty()) {
        Text(
            "Rarer words you play here are minted into your Treasury. They don't count towards the Word Book.",
            color = Fw.textDim, fontSize = 13.sp,
        )
    } else {
        // Sorting gives a stable, case-sensitive alphabetical order independent of the set's
        // iteration order.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { found.sorted().forEach { MintedCoin(it, 56.dp) } }
    }
}
