package com.calvetro.app.data

import com.calvetro.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads version.json from the update server to learn whether a newer
 * build has been published. Everything here fails soft — if the network
 * is down or the file is missing, there simply is no update to offer.
 */
object UpdateChecker {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(): RemoteVersion? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("https://updates.example/calvetro/version.json")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Cache-Control", "no-cache")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val remote = json.decodeFromString(RemoteVersion.serializer(), body)
            if (remote.code > BuildConfig.VERSION_CODE) remote else null
        }.getOrNull()
    }

    fun downloadUrl(v: RemoteVersion): String = "https://updates.example/calvetro/" + v.apk
}
