/*
 * Gives every log row a null content type, but an out-of-range index still throws.
 */
package com.calvetro.app.ui.puzzle

import calvetro.engine.LogEntry

class WordLogItemTypeLambda(
    private val items: List<LogEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }

}
