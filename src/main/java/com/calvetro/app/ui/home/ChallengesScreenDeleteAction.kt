/*
 * Launches a coroutine that deletes the row's challenge and then increments the reload counter.
 * Code observing that counter can use it as a signal to fetch the list again.
 */
package com.calvetro.app.ui.home

import androidx.compose.runtime.MutableIntState
import com.calvetro.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChallengesScreenDeleteAction(
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val row: ChallengeRow,
    private val reload: MutableIntState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed delete is ignored; the list is reloaded either way.
            runCatching { repository.deleteChallenge(row.challenge.id) }
            // Runs whether the delete succeeded or threw, because runCatching absorbs the failure.
            reload.intValue = reload.intValue + 1
        }
    }
}
