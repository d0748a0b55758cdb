package com.calvetro.app.data

import calvetro.engine.PackInfo
import calvetro.engine.Puzzle

/**
 * A pack's metadata together with its puzzles.
 */
class Pack(
    val info: PackInfo,
    val puzzles: List<Puzzle>,
) {
    /**
     * Both read through to info on every access, so they always match it.
     */
    val index: Int get() = info.index
    val name: String get() = info.name
}
