/*
 * Shows a create-account or sign-in form and, on submit, authenticates against the server and
 * reports success to the caller. Form state lives in remembered Compose state, and the validity
 * flags are recomputed from it on every recomposition. submit() launches a coroutine that calls
 * register or login on repo.api, then attempts repo.syncProgress(), then calls onSignedIn.
 * Failures become a message in the error box. The busy flag disables the button and the mode link
 * and shows a spinner until the coroutine finishes. FieldLabel and fieldColours give both text
 * fields the same label style and colours.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.R
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.labelCaps

import java.io.IOException

import kotlinx.coroutines.launch

/**
 * Lets the player create an account or sign in to an existing one, then syncs progress and
 * reports success through [onSignedIn].
 */
@Composable
fun SignInScreen(repo: Repository, onSignedIn: () -> Unit) {
    // Starts in create-account mode. The link at the bottom flips this flag and clears any error,
    // but it leaves the typed username and password in place.
    var creating by remember { mutableStateOf(true) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Set before the request is launched and cleared in the finally block, so it covers the whole
    // request.
    var busy by remember { mutableStateOf(false) }
    // Null means no error box is drawn. Pressing submit or switching mode resets it to null.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // Usernames: 3-16 chars, letters/numbers/underscores; passwords at least 8 chars.
    val usernameOk = username.length in 3..16 && username.all { it.isLetterOrDigit() || it == '_' }
    // Only the length is checked, so "abcdefg" (7) fails and "abcdefgh" (8) passes, whatever the
    // characters are.
    val passwordOk = password.length >= 8
    // Including !busy blocks a second submission while one is still in flight.
    val canSubmit = usernameOk && passwordOk && !busy

    // Called from both the button and the keyboard Done action. The keyboard path is not disabled,
    // so the early return is what stops invalid or repeated submissions from the keyboard.
    fun submit() {
        if (!canSubmit) return
        keyboard?.hide()
        busy = true
        error = null
        // The coroutine runs in a scope tied to this composition, so it is cancelled if the screen
        // leaves the composition.
        scope.launch {
            try {
                // Chooses the call by mode. If either call throws, the sync and onSignedIn are
                // skipped and control goes to the catch blocks.
                if (creating) repo.api.register(username.trim(), password) else repo.api.login(username.trim(), password)
                // A failed progress sync doesn't block signing in.
                runCatching { repo.syncProgress() }
                // Reached only after the register or login call returns normally. An exception
                // from the sync was already absorbed by runCatching.
                onSignedIn()
            } catch (e: IOException) {
                // This IOException case must come before the general Exception case. Otherwise
                // network errors would get the generic text instead of their own message or this
                // fallback.
                error = e.message ?: "Couldn't reach the Calvetro server. Check your connection and try again."
            } catch (e: Exception) {
                error = "Something went wrong. Try again."
            } finally {
                // Runs on success and on every caught failure, so the form becomes usable again
                // either way.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Fw.night)
            .statusBarsPadding()
            .navigationBarsPadding()
            // Scroll so the password field and button stay reachable above the keyboard on short
            // screens. imePadding also pushes the content up for the keyboard.
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        // Hero coins: a gold and dark pair, overlapping a little.
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Image(painter = painterResource(R.drawable.coin_gold_base), contentDescription = null, modifier = Modifier.size(56.dp))
            // offset moves only where the coin is drawn, not its measured size. The Row is
            // therefore laid out and centred as if the two 56dp coins sat side by side, and the
            // dark one is drawn 12dp over the gold one.
            Image(
                painter = painterResource(R.drawable.coin_dark_base),
                contentDescription = null,
                modifier = Modifier.size(56.dp).offset((-12).dp, 0.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("CALVETRO", color = Fw.goldBright, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(20.dp))
        Text(
            if (creating) "Pick a username. It's what friends will use to challenge you." else "Welcome back.",
            color = Fw.textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(24.dp))
        FieldLabel("Username")
        // The length check runs before filtering, so it applies to the raw edit. Pasting 17
        // characters is rejected as a whole, not truncated, even when one of them is a space the
        // filter would have removed.
        OutlinedTextField(
            value = username,
            // Input longer than 16 characters is ignored; disallowed characters are dropped.
            onValueChange = { if (it.length <= 16) username = it.filter { c -> c.isLetterOrDigit() || c == '_' } },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            singleLine = true,
            colors = fieldColours(),
        )
        Text(
            "3–16 characters: letters, numbers and underscores.",
            color = Fw.textDim,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )

        Spacer(Modifier.height(16.dp))
        FieldLabel("Password")
        // The password is stored exactly as typed, with no filtering. PasswordVisualTransformation
        // only masks what is displayed.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true,
            colors = fieldColours(),
        )
        Text("At least 8 characters.", color = Fw.textDim, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))

        // The box appears only while error holds a message.
        error?.let { message ->
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier.fillMaxWidth().background(Fw.nightRaised, RoundedCornerShape(12.dp)).padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(message, color = Fw.goldBright, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(24.dp))
        // Disabled whenever the inputs fail validation or a request is running.
        Button(
            onClick = { submit() },
            enabled = canSubmit,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = Fw.gold,
                contentColor = Fw.night,
                disabledContainerColor = Fw.line,
                disabledContentColor = Fw.textDim,
            ),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // The spinner replaces the label, so the button keeps its 52dp height while busy.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Fw.night)
            } else {
                Text(if (creating) "Create account" else "Sign in", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        // Clickable only while idle, so the mode cannot switch between choosing register or login
        // and the request completing.
        Text(
            if (creating) "Already have an account? Sign in" else "New here? Create an account",
            color = Fw.cyan,
            fontSize = 14.sp,
            modifier = Modifier.clickable(enabled = !busy) { creating = !creating; error = null }.padding(8.dp),
        )
    }
}

/**
 * Uppercases the given text and adds 6dp of space below it, above the field.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text.uppercase(),
        color = Fw.cyan,
        style = labelCaps,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
    )
}

@Composable
private fun fieldColours() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Fw.text,
    unfocusedTextColor = Fw.text,
    focusedBorderColor = Fw.gold,
    unfocusedBorderColor = Fw.line,
    cursorColor = Fw.gold,
)
