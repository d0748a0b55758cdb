/*
 * Builds each log row's key by passing its index and entry to key.
 */
package com.calvetro.app.ui.puzzle

import calvetro.engine.LogEntry

class WordLogKeyLambda(
    private val key: (Int, LogEntry) -> Any,
    private val items: List<LogEntry>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
