/*
 * Keeps navigation as a saveable stack of string route keys, starting at signin when the
 * repository has no account and at home otherwise. The last key chooses the screen. Screen
 * callbacks push, pop or replace keys, and system back pops while more than one entry remains.
 */
package com.calvetro.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.calvetro.app.data.Repository
import com.calvetro.app.ui.home.ChallengesScreen
import com.calvetro.app.ui.home.HomeScreen
import com.calvetro.app.ui.home.PackScreen
import com.calvetro.app.ui.home.PacksScreen
import com.calvetro.app.ui.home.SettingsScreen
import com.calvetro.app.ui.home.SignInScreen
import com.calvetro.app.ui.puzzle.PuzzleScreen
import com.calvetro.app.ui.puzzle.PuzzleViewModel

@Composable
internal fun AppRoot(repository: Repository) {
  // Only route KEYS (primitives) are saved; the ViewModel is recreated from repository with
  // the same key.
  val backStack = rememberSaveable(
    saver = listSaver(
      save = { it.toList() },
      restore = { mutableStateListOf(*it.toTypedArray()) },
    ),
  ) { mutableStateListOf(if (repository.account() == null) "signin" else "home") }
  fun push(key: String) = backStack.add(key)
  fun pop() {
    // Never removes the root entry, so backStack.last() below always has a key to read.
    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
  }
  BackHandler(enabled = backStack.size > 1) { pop() }

  val key = backStack.last()
  when {
    // Sign-in replaces the root instead of pushing. Signin is only ever the sole entry, so this
    // swaps the whole stack to home and back cannot reach sign-in.
    key == "signin" -> SignInScreen(repository) { backStack[0] = "home" }
    key == "home" -> HomeScreen(
      repository = repository,
      onPuzzle = { push("puzzle:$it") },
      onPacks = { push("packs") },
      onPack = { push("pack:$it") },
      onChallenges = { push("challenges") },
      onSettings = { push("settings") },
    )
    key == "packs" -> PacksScreen(repository, onBack = { pop() }, onPack = { push("pack:$it") })
    key == "challenges" -> ChallengesScreen(repository, onBack = { pop() }, onPlay = { push("puzzle:$it") })
    key.startsWith("pack:") -> PackScreen(
      repository = repository,
      packId = key.removePrefix("pack:").toInt(),
      onBack = { pop() },
      onPlay = { push("puzzle:$it") },
    )
    // Signing out leaves only signin on the stack, so back cannot reach any signed-in screen.
    key == "settings" -> SettingsScreen(repository, onBack = { pop() }, onSignedOut = {
      backStack.clear()
      backStack.add("signin")
    })
    key.startsWith("puzzle:") -> {
      val id = key.removePrefix("puzzle:")
      // Keying by puzzle id gives each puzzle its own ViewModel instead of reusing the first one
      // stored. The factory runs only when no instance exists under that key.
      val vm: PuzzleViewModel = viewModel(
        key = "puzzle-$id",
        factory = viewModelFactory { initializer { PuzzleViewModel(repository, id) } },
      )
      PuzzleScreen(
        vm = vm,
        repository = repository,
        onBack = { pop() },
        onNext = { next -> backStack[backStack.lastIndex] = "puzzle:$next" },
      )
    }
  }
}
