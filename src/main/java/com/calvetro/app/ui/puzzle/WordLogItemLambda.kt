/*
 * Renders one word-log row from the captured entry list: a dim position number, then either the
 * found word or a gold force-flip line naming both letters.
 */
package com.calvetro.app.ui.puzzle

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.cinzel
import calvetro.engine.EntryType
import calvetro.engine.LogEntry

class WordLogItemLambda(
    private val items: List<LogEntry>,
) {
    /**
     * The scope parameter is unused, and i must be a valid index into items or the lookup throws.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 36 dp width keeps the words lined up across rows.
            Text(text = "${entry.index}.", color = Fw.textDim, modifier = Modifier.width(36.dp))
            // Any entry type other than WORD falls through to the force-flip text.
            if (entry.type == EntryType.WORD) {
                // A WORD entry with no word renders as an empty bold label.
                val word: String = entry.word ?: ""
                Text(
                    text = word,
                    color = Fw.text,
                    fontSize = 20.sp,
                    fontFamily = cinzel,
                    fontWeight = FontWeight.Bold
                )
            } else {
                val fromLetter: Char? = entry.fromLetter
                val toLetter: Char? = entry.toLetter
                // A null letter renders as "null".
                Text(
                    text = "FORCE FLIP — $fromLetter → $toLetter",
                    color = Fw.goldBright,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

}
