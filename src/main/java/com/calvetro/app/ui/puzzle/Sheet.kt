/*
 * Lists the sheets PuzzleUi.sheet can open; null means none is open.
 */
package com.calvetro.app.ui.puzzle

enum class Sheet {
    WORD_LOG, WORD_BOOK
}
