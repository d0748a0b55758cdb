package com.calvetro.app.data

import com.calvetro.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The game's server at [BuildConfig.API_BASE_URL]: accounts, progress sync, challenges and word
 * suggestions. An error answer becomes an IOException carrying the server's message; a server that
 * can't be reached becomes an IOException with no message, so callers show their own text.
 */
class Api(private val store: ProgressStore) {

    private val json = Json { ignoreUnknownKeys = true }

    /** Creates the account and signs in to it. */
    suspend fun register(username: String, password: String) = signIn("auth/register", username, password)

    suspend fun login(username: String, password: String) = signIn("auth/login", username, password)

    /** Ends the session on the server, then forgets the stored account. */
    suspend fun logout() {
        call("POST", "auth/logout", null)
        store.saveAccount(null)
    }

    /** Pushes [progress] and returns the server's merged copy of every synced puzzle. */
    suspend fun syncProgress(progress: List<SyncedProgress>): List<SyncedProgress> =
        call("POST", "progress", json.encodeToString(ProgressEnvelope.serializer(), ProgressEnvelope(progress)))
            .let { json.decodeFromString(ProgressEnvelope.serializer(), it).progress }

    suspend fun challenges(): List<Challenge> =
        json.decodeFromString(ListSerializer(Challenge.serializer()), call("GET", "challenges", null))

    /** Challenges [username] to beat this player's best on [puzzleId]. */
    suspend fun challenge(username: String, puzzleId: String): Challenge =
        call("POST", "challenges", json.encodeToString(NewChallenge.serializer(), NewChallenge(username, puzzleId)))
            .let { json.decodeFromString(Challenge.serializer(), it) }

    suspend fun markChallengesSeen() {
        call("POST", "challenges/seen", null)
    }

    suspend fun deleteChallenge(id: String) {
        call("DELETE", "challenges/$id", null)
    }

    suspend fun suggestWord(word: String, puzzleId: String, dictionaryVersion: Int, coinIds: List<Int>, boardState: String) {
        val body = NewSuggestion(word, puzzleId, dictionaryVersion, coinIds, boardState)
        call("POST", "suggestions", json.encodeToString(NewSuggestion.serializer(), body))
    }

    /** Signs in at [path] and stores the account the answer describes. */
    private suspend fun signIn(path: String, username: String, password: String) = withContext(Dispatchers.IO) {
        val body = json.encodeToString(mapOf("username" to username, "password" to password))
        val answer = ok(send("POST", path, body, null))
        store.saveAccount(json.decodeFromString(AuthResponse.serializer(), answer).toAccount())
    }

    /**
     * A call as the stored account. When the server refuses its access token, the refresh token
     * buys new tokens, which are saved, and the call is made once more.
     */
    private suspend fun call(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        val account = store.account()
        var answer = send(method, path, body, account?.accessToken)
        if (answer.first == HttpURLConnection.HTTP_UNAUTHORIZED && account != null) {
            val request = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(account.refreshToken))
            val fresh = json.decodeFromString(AuthResponse.serializer(), ok(send("POST", "auth/refresh", request, null)))
            store.saveAccount(account.copy(accessToken = fresh.accessToken, refreshToken = fresh.refreshToken))
            answer = send(method, path, body, fresh.accessToken)
        }
        ok(answer)
    }

    /** The answer's text, or an IOException with the server's message for an error answer. */
    private fun ok(answer: Pair<Int, String>): String {
        val (code, text) = answer
        if (code in 200..299) return text
        val message = runCatching { json.decodeFromString(ApiErrorBody.serializer(), text).error.message }
        throw IOException(message.getOrElse { "The server answered $code." })
    }

    /** Sends one request; returns the status code and the body of the answer, error or not. */
    private fun send(method: String, path: String, body: String?, token: String?): Pair<Int, String> {
        val conn = (URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            val code = try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                conn.responseCode
            } catch (e: IOException) {
                // Not reached: no message, so the caller's own text shows.
                throw IOException(null, e)
            }
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
