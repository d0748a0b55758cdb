package com.calvetro.app.ui.puzzle

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class BoardKtExternalSyntheticLambda5(
    @JvmField val `f$0`: Char,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Char,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Modifier,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The captured fields go first, then the Composer and the Int flags; passing any other
        // types throws ClassCastException.
        return BoardKt.`$r8$lambda$XYqNXRA93beQD_PuqAt_IQFFHVY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`,
            `f$11`, `f$12`, `f$13`, composer as Composer, changed as Int
        )
    }
}
