package com.calvetro.app.ui.puzzle

internal class PuzzleRestartRef8(
    private val viewModel: PuzzleViewModel,
) : Function0<Unit> {
    /**
     * Every invocation calls restart on the view model passed in.
     */
    override fun invoke() {
        viewModel.restart()
    }
}
