/*
 * A plain in-memory stand-in for the game's server (https://game-server.example/calvetro/) and the
 * update server (https://updates.example/calvetro/), not the real ones. It answers every call the
 * app makes: accounts and tokens, progress sync, challenges, word suggestions, version.json and the
 * APK. It serves HTTPS on 127.0.0.1:443 with its own self-signed certificate, read from the run's
 * trust store (target/stub-tls.p12); the run's jdk.net.hosts.file (stubs/hosts) names both hosts as
 * 127.0.0.1. Everything is forgotten when the JVM ends.
 */
package stubs

import com.calvetro.app.data.ApiErrorBody
import com.calvetro.app.data.ApiErrorDetail
import com.calvetro.app.data.ApiUser
import com.calvetro.app.data.AuthResponse
import com.calvetro.app.data.Challenge
import com.calvetro.app.data.NewChallenge
import com.calvetro.app.data.NewSuggestion
import com.calvetro.app.data.ProgressEnvelope
import com.calvetro.app.data.RefreshRequest
import com.calvetro.app.data.RemoteVersion
import com.calvetro.app.data.SyncedProgress
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StandInServer {

    private class User(val id: String, val name: String, val password: String) {
        val progress = mutableMapOf<String, SyncedProgress>()
    }

    private class Session(val user: User, val access: String, val refresh: String)

    private class StoredChallenge(val id: String, val from: User, val to: User, val puzzleId: String, val createdAt: String) {
        var seen = false
        val deletedBy = mutableSetOf<User>()
    }

    private class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val challenges = mutableListOf<StoredChallenge>()
    /** Every word suggestion received, oldest first. */
    internal val suggestions = mutableListOf<NewSuggestion>()
    /** What version.json announces (newer than the app's 11); the APK is served under its [RemoteVersion.apk] name. */
    @Volatile var version = RemoteVersion(12, "0.1.12", "calvetro-0.1.12.apk")
    /**
     * Sends 200 KiB of bytes generated in memory, the same on every run, in place of a built
     * package file like the one the update server sends.
     */
    private val apk = ByteArray(200 * 1024) { (it % 251).toByte() }
    private var server: HttpsServer? = null

    /** Serves both hosts; does nothing when already serving. */
    @Synchronized fun start() {
        if (server != null) return
        val store = System.getProperty("javax.net.ssl.trustStore") ?: "target/stub-tls.p12"
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(store).inputStream().use { load(it, password) } }
        // The default provider's TLS: under Robolectric that is Conscrypt, beside which the JDK's own fails to start.
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/calvetro/") { handle(it) }
            start()
        }
    }

    /** Closes the port: the hosts are unreachable until [start]. State is kept. */
    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    // Locks the state, not the object: stop() holds that lock while it waits for a running call.
    private fun handle(ex: HttpExchange) = synchronized(users) {
        val path = ex.requestURI.path.removePrefix("/calvetro/")
        val body = ex.requestBody.readBytes().decodeToString()
        try {
            when ("${ex.requestMethod} $path") {
                "GET version.json" -> reply(ex, RemoteVersion.serializer(), version)
                "GET ${version.apk}" -> send(ex, 200, apk, "application/vnd.android.package-archive")
                "POST auth/register" -> {
                    val (name, password) = credentials(body)
                    if (name in users) throw Refusal(409, "username_taken", "That username is taken.")
                    reply(ex, AuthResponse.serializer(), signIn(User(UUID.randomUUID().toString(), name, password).also { users[name] = it }))
                }
                "POST auth/login" -> {
                    val (name, password) = credentials(body)
                    val user = users[name]?.takeIf { it.password == password }
                        ?: throw Refusal(401, "bad_credentials", "Wrong username or password.")
                    reply(ex, AuthResponse.serializer(), signIn(user))
                }
                "POST auth/refresh" -> {
                    val token = json.decodeFromString(RefreshRequest.serializer(), body).refreshToken
                    val old = sessions.find { it.refresh == token } ?: throw Refusal(401, "session_ended", "Your session has ended. Sign in again.")
                    sessions.remove(old)
                    reply(ex, AuthResponse.serializer(), signIn(old.user))
                }
                "POST auth/logout" -> { sessions.remove(session(ex)); done(ex) }
                "POST progress" -> {
                    val user = session(ex).user
                    for (p in json.decodeFromString(ProgressEnvelope.serializer(), body).progress) {
                        user.progress[p.puzzleId] = merge(user.progress[p.puzzleId], p)
                    }
                    reply(ex, ProgressEnvelope.serializer(), ProgressEnvelope(user.progress.values.toList()))
                }
                "GET challenges" -> {
                    val user = session(ex).user
                    val mine = challenges.filter { (it.from == user || it.to == user) && user !in it.deletedBy }
                    reply(ex, ListSerializer(Challenge.serializer()), mine.map { view(it, user) })
                }
                "POST challenges" -> {
                    val user = session(ex).user
                    val new = json.decodeFromString(NewChallenge.serializer(), body)
                    val to = users[new.username] ?: throw Refusal(404, "no_such_player", "There's no player called ${new.username}.")
                    if (to == user) throw Refusal(400, "self_challenge", "You can't challenge yourself.")
                    val c = StoredChallenge(UUID.randomUUID().toString(), user, to, new.puzzleId, Instant.now().toString())
                    challenges += c
                    reply(ex, Challenge.serializer(), view(c, user))
                }
                "POST challenges/seen" -> {
                    val user = session(ex).user
                    challenges.filter { it.to == user }.forEach { it.seen = true }
                    done(ex)
                }
                "POST suggestions" -> {
                    session(ex)
                    suggestions += json.decodeFromString(NewSuggestion.serializer(), body)
                    done(ex)
                }
                else -> {
                    if (ex.requestMethod != "DELETE" || !path.startsWith("challenges/")) throw Refusal(404, "not_found", "There's no such call.")
                    val user = session(ex).user
                    val id = path.removePrefix("challenges/")
                    val c = challenges.find { it.id == id && (it.from == user || it.to == user) }
                        ?: throw Refusal(404, "no_such_challenge", "That challenge is gone.")
                    c.deletedBy += user
                    done(ex)
                }
            }
        } catch (e: Refusal) {
            reply(ex, ApiErrorBody.serializer(), ApiErrorBody(ApiErrorDetail(e.code, e.message)), e.status)
        } catch (e: IllegalArgumentException) {
            // A body that doesn't decode (SerializationException is one of these).
            reply(ex, ApiErrorBody.serializer(), ApiErrorBody(ApiErrorDetail("bad_request", "The request was malformed.")), 400)
        } finally {
            ex.close()
        }
    }

    private fun credentials(body: String): Pair<String, String> = json.parseToJsonElement(body).jsonObject.let {
        it.getValue("username").jsonPrimitive.content to it.getValue("password").jsonPrimitive.content
    }

    /** A new session for [user], as the answer to a sign-in or a refresh. */
    private fun signIn(user: User): AuthResponse {
        val s = Session(user, UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessions += it }
        return AuthResponse(ApiUser(user.id, user.name), s.access, s.refresh)
    }

    private fun session(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return sessions.find { it.access == token } ?: throw Refusal(401, "unauthorized", "Your session has ended. Sign in again.")
    }

    /** Found words united, the better best kept, counters at their highest; other content starts afresh. */
    private fun merge(old: SyncedProgress?, new: SyncedProgress): SyncedProgress =
        if (old == null || old.fingerprint != new.fingerprint) new else old.copy(
            discovered = old.discovered + new.discovered,
            rareFound = old.rareFound + new.rareFound,
            completions = maxOf(old.completions, new.completions),
            best = if (new.best?.isBetterThan(old.best) == true) new.best else old.best,
            attemptsStarted = maxOf(old.attemptsStarted, new.attemptsStarted),
            restarts = maxOf(old.restarts, new.restarts),
            lastPlayedAt = maxOf(old.lastPlayedAt, new.lastPlayedAt),
        )

    /** A challenge from [user]'s side, with each side's best from their synced progress. */
    private fun view(c: StoredChallenge, user: User): Challenge {
        val other = if (c.from == user) c.to else c.from
        return Challenge(
            c.id, c.puzzleId, c.createdAt, outgoing = c.from == user, opponent = other.name,
            seen = c.from == user || c.seen,
            yourBest = user.progress[c.puzzleId]?.best, theirBest = other.progress[c.puzzleId]?.best,
        )
    }

    private fun <T> reply(ex: HttpExchange, serializer: KSerializer<T>, value: T, status: Int = 200) =
        send(ex, status, json.encodeToString(serializer, value).toByteArray(), "application/json")

    private fun done(ex: HttpExchange) = send(ex, 200, "{}".toByteArray(), "application/json")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}
