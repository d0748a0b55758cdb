package com.calvetro.app.ui.puzzle

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import calvetro.engine.CoinSet

/**
 * Holds nineteen captured values and passes them on in this fixed order, so the field order has to
 * match the parameter order of the BoardKt function it calls.
 */
class BoardKtExternalSyntheticLambda0(
    @JvmField val `f$0`: Density,
    @JvmField val `f$1`: CoinSet,
    @JvmField val `f$2`: PuzzleUi,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: HapticFeedback,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Function0<*>,
    @JvmField val `f$16`: Function0<*>,
    @JvmField val `f$17`: Int,
    @JvmField val `f$18`: Set<*>,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // The three untyped arguments are cast to BoxWithConstraintsScope, Composer and Int; any
        // other argument type throws ClassCastException.
        return BoardKt.`$r8$lambda$Drge0nDE7OZK7ZOPaJ4R8KedQ7M`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`,
            `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`,
            scope as BoxWithConstraintsScope, composer as Composer, changed as Int
        )
    }
}
