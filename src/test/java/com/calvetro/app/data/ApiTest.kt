/*
 * Exercises registration, login, progress sync, token renewal and sign-out through the app's
 * Repository and Api against StandInServer, which is started before each test and again after it.
 * Every test registers a fresh random username, so tests don't collide over taken names. The
 * failure helper returns the IOException a call ends in. The offline helper wraps failure with the
 * server stopped, so a test can check that an unreachable server gives no message and leaves local
 * state unchanged.
 */
package com.calvetro.app.data

import androidx.test.core.app.ApplicationProvider
import com.calvetro.app.CalvetroApp
import com.calvetro.app.ui.home.signOut
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Sign-in, sync and sign-out through the app's Repository and Api, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * The Repository held by CalvetroApp, so what it saves is what the app's own code reads.
     */
    private val repo = ApplicationProvider.getApplicationContext<CalvetroApp>().repo
    private val password = "password1"

    @Before fun server() = StandInServer.start()

    @After fun restart() = StandInServer.start()

    /**
     * For example, "a" followed by the first 12 hex digits of a random UUID with its dashes
     * removed gives a 13-character name, so repeated runs don't meet the taken-username refusal.
     */
    private fun name() = "a" + UUID.randomUUID().toString().replace("-", "").take(12)

    /** The IOException that [call] ends in. */
    private suspend fun failure(call: suspend () -> Unit) = runCatching { call() }.exceptionOrNull() as IOException

    /** With the server unreachable, [call] fails with no message, so the screens show their own text. */
    private suspend fun offline(call: suspend () -> Unit) {
        // The server is down only for this one call. If failure throws, the @After start brings
        // the server back.
        StandInServer.stop()
        val e = failure(call)
        StandInServer.start()
        assertNull(e.message)
    }

    @Test fun createAccount() = runBlocking {
        val name = name()
        // A register call that fails offline must not store an account, which the next assertion
        // checks.
        offline { repo.api.register(name, password) }
        assertNull(repo.account())
        // Registering also signs the player in: the account is stored without any login call.
        repo.api.register(name, password)
        assertEquals(name, repo.account()!!.username)
        // The same name with a different password is still refused, and the server's text arrives
        // as the exception message.
        assertEquals("That username is taken.", failure { repo.api.register(name, "another12") }.message)
    }

    @Test fun signIn() = runBlocking {
        val name = name()
        repo.api.register(name, password)
        val account = repo.account()!!
        // Clearing the stored account signs out locally, so the login calls below start with no
        // account.
        repo.store.saveAccount(null)
        assertEquals("Wrong username or password.", failure { repo.api.login(name, "wrong-password") }.message)
        offline { repo.api.login(name, password) }
        assertNull(repo.account())
        repo.api.login(name, password)
        assertEquals(account.userId, repo.account()!!.userId)
        // Login finds the same user but issues a new access token instead of the one from
        // registration.
        assertNotEquals(account.accessToken, repo.account()!!.accessToken)
    }

    @Test fun syncProgress() = runBlocking {
        repo.api.register(name(), password)
        val id = repo.allPuzzles.first().id
        repo.store.saveProgress(PuzzleProgress(id, discovered = setOf("one"), completions = 1))
        repo.syncProgress()
        // A phone that lost that progress and found another word gets both back.
        repo.store.replaceAllProgress(mapOf(id to PuzzleProgress(id, discovered = setOf("two"))))
        offline { repo.syncProgress() }
        // A failed sync leaves the local progress as it was.
        assertEquals(setOf("two"), repo.store.progress(id).discovered)
        repo.syncProgress()
        // A successful sync merges both sides. The found words become the union, and the server's
        // single completion comes back.
        assertEquals(setOf("one", "two"), repo.store.progress(id).discovered)
        assertEquals(1, repo.store.progress(id).completions)
    }

    @Test fun refusedAccessTokenIsRenewedOnce() = runBlocking {
        repo.api.register(name(), password)
        // Only the access token is spoiled; the refresh token is still the live one.
        val stale = repo.account()!!.copy(accessToken = "expired")
        repo.store.saveAccount(stale)
        repo.refreshChallenges()
        // refreshChallenges hit the refusal, renewed with the refresh token and succeeded, and
        // both tokens were replaced.
        assertNotEquals(stale.accessToken, repo.account()!!.accessToken)
        assertNotEquals(stale.refreshToken, repo.account()!!.refreshToken)
        // A refused refresh token ends the call with the server's message.
        repo.store.saveAccount(stale)
        assertEquals("Your session has ended. Sign in again.", failure { repo.refreshChallenges() }.message)
    }

    @Test fun signOut() = runBlocking {
        repo.api.register(name(), password)
        val account = repo.account()!!
        var out = false
        // signOut runs its callback only on success. Offline, the callback is skipped and the
        // account stays stored.
        offline { signOut(repo) { out = true } }
        assertFalse(out)
        assertEquals(account, repo.account())
        signOut(repo) { out = true }
        assertTrue(out)
        assertNull(repo.account())
        // The server ended that session too.
        repo.store.saveAccount(account)
        assertEquals("Your session has ended. Sign in again.", failure { repo.refreshChallenges() }.message)
    }
}
