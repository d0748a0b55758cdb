package com.calvetro.app.ui.puzzle

internal class PuzzleRestartRef5(
    private val viewModel: PuzzleViewModel,
) : Function0<Unit> {
    /**
     * Each call restarts the puzzle on the view model captured at construction.
     */
    override fun invoke() {
        viewModel.restart()
    }
}
