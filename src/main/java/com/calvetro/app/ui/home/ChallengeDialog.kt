/*
 * Lets the player send a challenge from a dialog with a username field, an optional puzzle picker
 * and a row of buttons. ChallengeDialog creates the remembered state holders (username, chosen
 * puzzle, sent challenge, error, busy) and passes the holders themselves, not their values, to the
 * button row. The send that row launches on the dialog's coroutine scope can therefore write back
 * into the same state the dialog renders. Once a challenge is recorded in sent, the row offers
 * only Done.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.data.Challenge
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.theme.Fw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a challenge on [puzzleId] to a username; without a puzzle it offers a picker, solved
 * puzzles first, then the most recently played.
 */
@Composable
fun ChallengeDialog(repository: Repository, puzzleId: String?, onDismiss: () -> Unit, onSent: (Challenge) -> Unit) {
    val username = remember { mutableStateOf("") }
    // Starts as the given puzzleId. When one is given the picker never shows, so the dialog stays
    // on that puzzle; when it is null, Send stays disabled until a picker row sets this.
    val chosen = remember { mutableStateOf(puzzleId) }
    val sent = remember { mutableStateOf<Challenge?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Tied to this composition, so a send launched from it is cancelled if the dialog leaves the
    // screen first.
    val scope = rememberCoroutineScope()
    // The same username rule as SignInScreen's.
    val enabled = username.value.length in 3..16 && chosen.value != null && !busy.value

    // The button row is built by ChallengesScreenContentLambda from every holder and the enabled
    // flag, and the result is invoked at once.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ChallengesScreenContentLambda(onDismiss, scope, repository, onSent, enabled, username, chosen, sent, error, busy)()
        },
        title = { Text("Send a challenge") },
        text = {
            Column {
                // Input longer than 16 characters is refused whole, not trimmed, and the length is
                // checked before filtering: typing "ab-c" keeps "abc", but a 17-character paste is
                // dropped even if filtering would shorten it.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { if (it.length <= 16) username.value = it.filter { c -> c.isLetterOrDigit() || c == '_' } },
                    label = { Text("Their username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The picker appears only when no puzzle was passed in.
                if (puzzleId == null) {
                    // remember has no keys, so the list is built once per dialog; progress that
                    // changes while it is open does not reorder it.
                    val options = remember {
                        repository.allPuzzles.map {
                            // A puzzle counts as solved after at least one completion;
                            // lastPlayedAt feeds the ordering.
                            val progress = repository.store.progress(it.id)
                            PickerPuzzle(it, repository.packOf(it.id)?.name, progress.completions > 0, progress.lastPlayedAt)
                        }.sortedWith(LastPlayedDescendingComparator(SolvedDescendingComparator()))
                    }
                    LazyColumn(Modifier.heightIn(max = 240.dp).padding(top = 8.dp)) {
                        // Items are keyed by puzzle id, and each item's content gets the chosen
                        // holder so a tap can select that puzzle.
                        items(
                            options.size,
                            key = ChallengeDialogItemKey({ it.puzzle.id }, options),
                            contentType = ChallengeDialogContentType(ChallengeDialogNoContentType, options),
                        ) { ChallengeDialogItemContent(options, chosen)(this, it) }
                    }
                }
                // The error is cleared at the start of each Send, so only the latest attempt's
                // message shows.
                error.value?.let { Text(it, color = Fw.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                sent.value?.let { Text("Challenge sent to ${it.opponent}.", color = Fw.success, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        containerColor = Fw.panel,
    )
}

/** The dialog's buttons: cancel and send, or done once the challenge is sent. */
@Composable
internal fun challengesScreenContent(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    repository: Repository,
    onSent: (Challenge) -> Unit,
    enabled: Boolean,
    username: MutableState<String>,
    chosen: MutableState<String?>,
    sent: MutableState<Challenge?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Row {
        // After a successful send only Done remains, so the same challenge cannot be sent twice
        // from one dialog.
        if (sent.value != null) {
            TextButton(onClick = onDismiss) { Text("Done", color = Fw.gold) }
        } else {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Fw.textDim) }
            // busy is set before launching, which turns enabled false and the label to "Sending…",
            // so a second tap during the send does nothing.
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { sendChallengeFromDialog(repository, onSent, username, chosen, sent, error, busy) }
                },
                enabled = enabled,
            ) { Text(if (busy.value) "Sending…" else "Send", color = if (enabled) Fw.gold else Fw.textDim) }
        }
    }
}

/** One puzzle of the picker, with whether it is solved. */
@Composable
internal fun PuzzleOption(option: PickerPuzzle, selected: Boolean, onClick: () -> Unit) {
    // The whole row and its radio button share one onClick, so tapping the title selects the
    // puzzle as well.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = Fw.gold))
        Text(puzzleTitle(option.puzzle, option.packName), color = Fw.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (option.solved) Text("Solved", color = Fw.success, fontSize = 12.sp)
    }
}
