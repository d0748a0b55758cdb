package com.calvetro.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.calvetro.app.data.Challenge
import com.calvetro.app.data.Repository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps challengesScreenContent as a (Composer, Int) function so it can be passed as composable
 * content, forwarding every captured value unchanged along with the composer and changed flags.
 */
internal class ChallengesScreenContentLambda(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val onSent: (Challenge) -> Unit,
    private val enabled: Boolean,
    private val username: MutableState<*>,
    private val chosen: MutableState<*>,
    private val sent: MutableState<*>,
    private val error: MutableState<*>,
    private val busy: MutableState<*>
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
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
            busy,
            composer,
            changed
        )
    }
}
