/*
 * Settings screen with three sections: input mode, account sign-out and in-app update. The input
 * mode is kept as local state, and each change is written straight back to the repository store.
 * Sign-out and the update check run in coroutines launched from the composition scope. Their
 * outcomes go into the local error, update and checked states. The update flow itself lives in the
 * application's updates object. Its stage is a StateFlow collected here, and the screen shows it
 * only after a check in this screen has found a newer version.
 */
package com.calvetro.app.ui.home

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.CalvetroApp
import com.calvetro.app.data.InputMode
import com.calvetro.app.data.RemoteVersion
import com.calvetro.app.data.Repository
import com.calvetro.app.data.UpdateChecker
import com.calvetro.app.data.UpdateStage
import com.calvetro.app.ui.theme.Fw

import java.io.IOException

import kotlinx.coroutines.launch

/** How words are spelt, the account with sign-out, and the in-app update. */
@Composable
fun SettingsScreen(repository: Repository, onBack: () -> Unit, onSignedOut: () -> Unit) {
    // Read once from the store. After that, the local copy is the source the UI draws from, and
    // every change is saved as it is made.
    var settings by remember { mutableStateOf(repository.store.settings()) }
    // Cleared at the start of each sign-out tap, so a message always belongs to the latest try.
    var error by remember { mutableStateOf<String?>(null) }
    // Null until a check finds a newer version; checked tells "up to date" from "not asked yet".
    var update by remember { mutableStateOf<RemoteVersion?>(null) }
    var checked by remember { mutableStateOf(false) }
    // The application context is cast to CalvetroApp, so the screen only works inside that
    // application class.
    val updates = (LocalContext.current.applicationContext as CalvetroApp).updates
    // collectAsState with no initial value requires a StateFlow and starts from its current value.
    val stage by updates.stage.collectAsState()
    // This can be null when the composition has no activity, which is why the permission button
    // checks it.
    val activity = LocalActivity.current
    // Coroutines launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(Fw.night).statusBarsPadding().navigationBarsPadding()) {
        BackBar("Settings", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            SectionHeader("Input")
            Row {
                InputMode.entries.forEach { mode ->
                    Choice(mode.name.lowercase().replaceFirstChar { it.uppercase() }, settings.inputMode == mode) {
                        // also saves the new copy first, then the assignment triggers
                        // recomposition with it.
                        settings = settings.copy(inputMode = mode).also { repository.store.saveSettings(it) }
                    }
                    Spacer(Modifier.width(8.dp))
                }
            }
            Text(
                if (settings.inputMode == InputMode.SWIPE) "Drag across coins to spell a word." else "Tap coins one by one, then submit.",
                color = Fw.textDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )

            Spacer(Modifier.height(16.dp))
            SectionHeader("Account")
            Text("Signed in as ${repository.account()?.username}", color = Fw.text, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp))
            GoldButton("Sign out") {
                error = null
                // Runs in a coroutine because signOut suspends to reach the server.
                scope.launch {
                    // signOut leaves onSignedOut uncalled when logout fails, so the screen stays
                    // and tells why.
                    try {
                        signOut(repository, onSignedOut)
                    } catch (e: IOException) {
                        // The IOException catch has to come before the general one, or the general
                        // catch would take network failures too. A message from the server side is
                        // shown as it is, with a fixed fallback when it is null.
                        error = e.message ?: "Couldn't reach the Calvetro server."
                    } catch (e: Exception) {
                        error = "Something went wrong. Try again."
                    }
                }
            }
            error?.let { Text(it, color = Fw.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }

            Spacer(Modifier.height(16.dp))
            SectionHeader("Updates")
            val v = update
            if (v == null) {
                // checked is set only after the check returns. A null result then shows "up to
                // date", while a non-null one switches the section to the found version.
                GoldButton("Check for updates") { scope.launch { update = UpdateChecker.check(); checked = true } }
                if (checked) Text("Calvetro is up to date.", color = Fw.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            } else {
                Text("Version ${v.name} is available.", color = Fw.text, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp))
                // The stage is shared through the application object, so it reflects any download
                // already running, not only one started from this screen.
                when (val s = stage) {
                    UpdateStage.Idle -> GoldButton("Download and install") { updates.start(v) }
                    is UpdateStage.Downloading -> {
                        Text("Downloading… ${s.percent}%", color = Fw.text, fontSize = 13.sp)
                        // The percentage, 0 to 100, is scaled to the indicator's 0 to 1 range: for
                        // example, 45 becomes 0.45.
                        LinearProgressIndicator(progress = { s.percent / 100f }, color = Fw.gold, modifier = Modifier.fillMaxWidth())
                    }
                    is UpdateStage.NeedsPermission -> {
                        Text("Allow Calvetro to install apps, then try again.", color = Fw.text, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                        // Does nothing when no activity is available.
                        GoldButton("Allow installs") { activity?.let { updates.openPermissionSettings(it) } }
                        Spacer(Modifier.height(8.dp))
                        // This retries only the install step. In contrast, the Failed branch below
                        // calls start again from the beginning.
                        GoldButton("Try again") { updates.retryInstall() }
                    }
                    UpdateStage.Installing -> Text("The installer is open.", color = Fw.success, fontSize = 13.sp)
                    is UpdateStage.Failed -> {
                        Text("The update failed: ${s.message}", color = Fw.danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                        GoldButton("Try again") { updates.start(v) }
                    }
                }
            }
        }
    }
}
