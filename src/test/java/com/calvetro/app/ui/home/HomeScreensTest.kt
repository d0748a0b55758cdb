/*
 * Launches MainActivity under Robolectric on a tall screen and drives home, sign-in, packs, a
 * pack's sort order, challenges, settings, the update installer and back navigation through
 * Compose test APIs. Each test first sets up state through the app's Repository. It may register a
 * player, save progress or settings, or have a second player send challenges through an Api with
 * its own store. It then launches the activity, so the screens read that state when they start.
 * StandInServer is started before each test and again after it, so a test that stops it to show
 * offline behaviour leaves it running. Nodes are found by visible text, and waitFor allows up to
 * ten seconds for text that appears after network calls.
 */
package com.calvetro.app.ui.home

import android.provider.Settings as SystemSettings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import calvetro.engine.PuzzleResult
import com.calvetro.app.CalvetroApp
import com.calvetro.app.MainActivity
import com.calvetro.app.data.Api
import com.calvetro.app.data.InputMode
import com.calvetro.app.data.ProgressStore
import com.calvetro.app.data.PuzzleProgress
import com.calvetro.app.data.Settings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer

/** Home, packs, a pack, challenges and settings, each reached from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomeScreensTest {
    /**
     * An empty rule because each test launches the activity itself, after preparing the store.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CalvetroApp = ApplicationProvider.getApplicationContext()
    private val repo get() = app.repo
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun server() = StandInServer.start()

    @After fun close() {
        // Some tests fail or finish before launching, which would leave scenario unset.
        if (::scenario.isInitialized) scenario.close()
        StandInServer.start()
    }

    /**
     * "u" followed by up to nine digits taken from the nanosecond clock.
     */
    private fun name() = "u" + System.nanoTime() % 1_000_000_000

    /** A fresh player, signed in; the content is loaded first, so its reconcile keeps what a test saves. */
    private fun signIn(): String = name().also { runBlocking { repo.api.register(it, "password1") }; repo.packs }

    /** Another player, with a store of its own. */
    private fun other(): Pair<String, Api> {
        // The second player's account is saved in a ProgressStore in its own directory under
        // cacheDir, apart from repo.store and the main player's account.
        val api = Api(ProgressStore(File(app.cacheDir, name()).apply { mkdirs() }))
        // Returns the new username paired with its signed-in Api.
        return name().also { runBlocking { api.register(it, "password1") } } to api
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** System back; true when it closed the activity. */
    private fun back(): Boolean {
        var finishing = false
        // onActivity runs on the activity's thread. isFinishing is read right after the back
        // press, so true means back ended the activity rather than moving back in the app's
        // history.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        return finishing
    }

    @Test fun startsAtSignInWithoutAnAccountAndAtHomeWithOne() {
        launch()
        // With no stored account, the app opens at sign-in.
        compose.onNodeWithText("Create account").assertExists()
        scenario.close()
        signIn()
        launch()
        compose.onNodeWithText("DAILY PUZZLES").assertExists()
    }

    @Test fun theSignInScreenShowsTheServersRefusalThenCreatesTheAccount() {
        val (taken, _) = other()
        launch()
        // The first field takes the username and the second the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(taken)
        fields[1].performTextInput("password1")
        click("Create account")
        // The server's refusal is shown on screen. The same field is then cleared and a fresh name
        // is tried.
        waitFor("That username is taken.")
        fields[0].performTextClearance()
        fields[0].performTextInput(name())
        click("Create account")
        waitFor("DAILY PUZZLES")
    }

    @Test fun homeShowsDailiesPacksTreasuryChallengesAndContinue() {
        val me = signIn()
        val first = repo.packs[0].puzzles[0]
        // Two rare words found give the treasury count "2" on home.
        repo.store.saveProgress(PuzzleProgress(first.id, rareFound = setOf("word", "other")))
        // lastPuzzleId makes home offer Continue with that puzzle's pack-qualified title.
        repo.store.saveSettings(Settings(lastPuzzleId = first.id))
        val (_, them) = other()
        runBlocking { them.challenge(me, first.id) }
        launch()
        // The badge appears only after home fetches challenges from the server, hence the wait.
        waitFor("1 new")
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Continue: " + puzzleTitle(first, repo.packs[0].name)).assertExists()
        compose.onNodeWithText(puzzleTitle(repo.dailies().first(), null), substring = true).assertExists()
        compose.onNodeWithText(repo.packs[1].name).assertExists()
    }

    @Test fun packsTellHowManySolvesOpenTheLockedPack() {
        signIn()
        val (one, two) = repo.packs
        repo.store.saveProgress(PuzzleProgress(one.puzzles[0].id, completions = 1))
        launch()
        click("All packs")
        // One solve out of the first pack's size.
        compose.onNodeWithText("1/${one.puzzles.size} solved").assertExists()
        val locked = "Locked: solve ${repo.solvesToUnlockNext(one)} more in ${one.name}"
        compose.onNodeWithText(two.name).performClick()
        // A locked pack shows how many more solves it needs instead of opening. The open pack
        // shows its sort choice.
        compose.onNodeWithText(locked).assertExists()
        compose.onNodeWithText(one.name).performClick()
        compose.onNodeWithText("Number of coins").assertExists()
    }

    @Test fun aPackListsItsPuzzlesInTheChosenOrder() {
        signIn()
        val (one, pack) = repo.packs
        // Solving as many puzzles as solvesToUnlockNext reports, counted from an empty pack, opens
        // the second pack.
        one.puzzles.take(repo.solvesToUnlockNext(one)).forEach { repo.store.saveProgress(PuzzleProgress(it.id, completions = 1)) }
        launch()
        click(pack.name)
        fun titles() = compose.onAllNodes(hasText("Puzzle ", substring = true)).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(pack.puzzles.sortedBy { it.number }.map { puzzleTitle(it, null) }, titles())
        click("Number of coins")
        // sortedBy is stable, so puzzles with equal coin counts keep their relative order in the
        // expected list.
        assertEquals(pack.puzzles.sortedBy { it.coins.size }.map { puzzleTitle(it, null) }, titles())
    }

    @Test fun challengesShowInSectionsAndOpeningMarksThemSeen() {
        val me = signIn()
        val (friend, them) = other()
        val (mine, theirs) = repo.packs[0].puzzles
        // mine is marked solved with a best result before it is challenged. theirs arrives from
        // the other player.
        repo.store.saveProgress(PuzzleProgress(mine.id, completions = 1, best = PuzzleResult(5, 0, 3, 0, true, true, 5, 9)))
        runBlocking { repo.sendChallenge(friend, mine.id); them.challenge(me, theirs.id) }
        launch()
        click("Challenges")
        waitFor("YOUR TURN")
        compose.onNodeWithText("WAITING FOR THEM").assertExists()
        compose.onNodeWithText("NEW").assertExists()
        // Opening the list marked the incoming challenge seen.
        assertEquals(0, repo.unseenChallenges())
    }

    @Test fun deletingAChallengeRemovesItHereAndOnTheServer() {
        val me = signIn()
        val (_, them) = other()
        runBlocking { them.challenge(me, repo.packs[0].puzzles[0].id) }
        launch()
        click("Challenges")
        waitFor("Delete")
        click("Delete")
        waitFor("No challenges yet.")
        // Deleting on screen also removed it from the server's list.
        assertTrue(runBlocking { repo.api.challenges() }.isEmpty())
    }

    @Test fun offlineTheSavedChallengesShow() {
        val me = signIn()
        val (friend, them) = other()
        // The list is saved locally while the server is still up. The server then stops, and the
        // screen shows the saved copy with an Offline note.
        runBlocking { them.challenge(me, repo.packs[0].puzzles[0].id); repo.refreshChallenges() }
        StandInServer.stop()
        launch()
        click("Challenges")
        waitFor("Offline")
        compose.onNodeWithText("$friend challenged $me").assertExists()
    }

    // A text field in a dialog never idles under Robolectric when the qualifiers set a screen size.
    @Config(qualifiers = "port")
    @Test fun aChallengeIsSentFromTheDialog() {
        val me = signIn()
        val (friend, them) = other()
        val puzzle = repo.packs[0].puzzles[0]
        launch()
        click("Challenges")
        waitFor("No challenges yet.")
        click("Challenge a friend")
        compose.onNodeWithText("Their username").performTextInput(friend)
        // The puzzle is picked by its pack-qualified title in the dialog.
        click(puzzleTitle(puzzle, repo.packs[0].name))
        click("Send")
        waitFor("Challenge sent to $friend.")
        click("Done")
        waitFor("$me challenged $friend")
        // The friend's own Api sees exactly one challenge, and it is on that puzzle.
        assertEquals(puzzle.id, runBlocking { them.challenges() }.single().puzzleId)
    }

    @Test fun settingsSwitchInputModeAndSignOutDropsTheHistory() {
        signIn()
        launch()
        click("Settings")
        click("Tap")
        // The choice is written to the store as soon as it is tapped.
        assertEquals(InputMode.TAP, repo.store.settings().inputMode)
        click("Sign out")
        waitFor("Create account")
        assertNull(repo.account())
        // After sign-out, back closes the activity, so no earlier screen remains in the history.
        assertTrue(back())
    }

    @Test fun anUpdateAsksForPermissionThenOpensTheInstaller() {
        signIn()
        // Installs are not allowed yet, so the flow must ask for permission first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        click("Settings")
        click("Check for updates")
        waitFor("Download and install")
        click("Download and install")
        waitFor("Allow Calvetro to install apps")
        click("Allow installs")
        // Allow installs starts the system screen for unknown-source permission, identified here
        // by the intent action.
        assertEquals(SystemSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Try again")
        waitFor("The installer is open.")
        // Once installs are allowed, Try again starts the installer with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test fun backWalksTheHistoryAndClosesAtHome() {
        signIn()
        launch()
        click("All packs")
        click(repo.packs[0].name)
        // Back from a pack returns to the pack list, then to home, and only then closes the
        // activity.
        assertFalse(back())
        compose.onNodeWithText("Packs").assertExists()
        assertFalse(back())
        compose.onNodeWithText("All packs").assertExists()
        assertTrue(back())
    }
}
