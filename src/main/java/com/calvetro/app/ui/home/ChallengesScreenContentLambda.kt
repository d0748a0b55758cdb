/*
 * Holds the callbacks, the repository, the scope, the enabled flag and five shared state holders,
 * and passes them into challengesScreenContent each time it is invoked in composition. The states
 * are MutableState holders rather than plain values. The content therefore reads their current
 * values when it composes, and its writes land in the same holders the creator reads.
 */
package com.calvetro.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calvetro.app.data.Challenge
import com.calvetro.app.data.Repository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps challengesScreenContent as a composable function so it can be passed as composable
 * content, forwarding every captured value unchanged.
 */
internal class ChallengesScreenContentLambda(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val onSent: (Challenge) -> Unit,
    private val enabled: Boolean,
    private val username: MutableState<String>,
    private val chosen: MutableState<String?>,
    private val sent: MutableState<Challenge?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Arguments follow the constructor's order. Swapping same-typed states such as chosen and
        // error, both MutableState<String?>, would still compile but would misroute the data.
        challengesScreenContent(
            onDismiss,
            scope,
            repository,
            onSent,
            enabled,
            username,
            chosen,
            sent,
            error,
            busy
        )
    }
}
