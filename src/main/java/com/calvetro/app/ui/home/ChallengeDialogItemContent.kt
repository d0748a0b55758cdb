package com.calvetro.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Item content for the puzzle picker: one selectable option per puzzle. */
internal class ChallengeDialogItemContent(
    private val items: List<PickerPuzzle>,
    private val chosen: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Recomposition is skipped when neither the scope nor the index changed.
        var dirty = changed
        // Only runs when the caller left these bits unset: 4 marks a changed scope, 2 an unchanged
        // one.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index check works the same way, with 32 for changed and 16 for unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val option = items.get(index)
            composer.startReplaceGroup(-144442287)
            // Selection is by puzzle id, so every option sharing the chosen id shows as selected.
            val selected = chosen.value == option.puzzle.id
            val optionChanged = composer.changedInstance(option)
            var onClick = composer.rememberedValue()
            // The click lambda is rebuilt only for a new option instance or on first composition.
            if (optionChanged || onClick == Composer.Empty) {
                onClick = { chosen.value = option.puzzle.id }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            PuzzleOption(
                option,
                selected,
                onClick as () -> Unit,
                composer,
                0
            )
            composer.endReplaceGroup()
        }
    }
}
