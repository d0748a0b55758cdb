/*
 * On success the returned challenge is stored in sent before onSent receives it. If sendChallenge
 * throws, sent keeps its earlier value. busy is set to false in every outcome, so a caller that
 * sets it before calling always sees it reset.
 */
package com.calvetro.app.ui.home

import androidx.compose.runtime.MutableState
import com.calvetro.app.data.Challenge
import com.calvetro.app.data.Repository
import java.io.IOException

/** Sends the [chosen] puzzle as a challenge to the trimmed [username], reporting failures through [error]. */
internal suspend fun sendChallengeFromDialog(
    repository: Repository,
    onSent: (Challenge) -> Unit,
    username: MutableState<String>,
    chosen: MutableState<String?>,
    sent: MutableState<Challenge?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // chosen.value must be non-null here. Otherwise the !! throws NullPointerException, and
        // the generic catch turns it into the retry message.
        val c = repository.sendChallenge(username.value.trim(), chosen.value!!)
        sent.value = c
        onSent(c)
    } catch (e: IOException) {
        // The IOException's own message is shown as-is. The fixed text appears only when that
        // message is null.
        error.value = e.message ?: "Couldn't reach the Calvetro server."
    } catch (e: Exception) {
        error.value = "Something went wrong. Try again."
    } finally {
        busy.value = false
    }
}
