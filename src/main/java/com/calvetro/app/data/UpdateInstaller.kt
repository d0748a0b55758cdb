/*
 * Downloads an update APK into an "updates" folder under the app's private files and opens the
 * system package installer on it, publishing progress and outcome as UpdateStage values on a
 * StateFlow. start cancels any earlier job and launches on the main dispatcher. A non-empty cached
 * file for the version skips the download; otherwise download copies to a ".part" file on the IO
 * dispatcher and renames it when done. install checks the install-unknown-apps permission first
 * and, without it, stops in NeedsPermission so retryInstall can resume after
 * openPermissionSettings.
 */
package com.calvetro.app.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.calvetro.app.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Downloads an update APK into the app's private files and hands it to
 * the system installer. Runs in its own scope.
 */
class UpdateInstaller(private val context: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _stage = MutableStateFlow<UpdateStage>(UpdateStage.Idle)
    val stage: StateFlow<UpdateStage> = _stage

    private var job: Job? = null

    /**
     * The getter calls mkdirs on every access, so the folder is recreated if it was removed.
     */
    private val downloads: File
        get() = File(context.filesDir, "updates").apply { mkdirs() }

    /**
     * Files are named by the version name; init uses the same pattern with the installed version
     * name to find the leftover file.
     */
    private fun fileFor(v: RemoteVersion) = File(downloads, "calvetro-${v.name}.apk")

    init {
        // Remove a leftover APK of the currently installed version.
        scope.launch(Dispatchers.IO) {
            runCatching { File(downloads, "calvetro-${BuildConfig.VERSION_NAME}.apk").delete() }
        }
    }

    /** Download (or reuse a cached file), then open the installer. */
    fun start(v: RemoteVersion) {
        // A second start during a download is ignored; in any other stage the earlier job is
        // cancelled and replaced.
        if (_stage.value is UpdateStage.Downloading) return
        job?.cancel()
        job = scope.launch {
            val file = fileFor(v)
            // After a NeedsPermission retry, the APK fetched before is installed without fetching
            // it again.
            if (file.exists() && file.length() > 0) { install(v, file); return@launch }
            if (download(v, file)) install(v, file)
        }
    }

    fun retryInstall() {
        // Only NeedsPermission carries the version needed to restart; in any other stage this does
        // nothing.
        val need = _stage.value as? UpdateStage.NeedsPermission ?: return
        start(need.version)
    }

    private suspend fun download(v: RemoteVersion, file: File): Boolean = withContext(Dispatchers.IO) {
        _stage.value = UpdateStage.Downloading(0)
        // Keep only the file we're fetching.
        downloads.listFiles()?.forEach { if (it != file) it.delete() }
        val part = File(file.parentFile, file.name + ".part")
        runCatching {
            val conn = (URL(UpdateChecker.downloadUrl(v)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
            }
            // The message lambda disconnects the connection before the failure is thrown.
            check(conn.responseCode in 200..299) { "server said ${conn.responseCode}".also { conn.disconnect() } }
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // contentLengthLong is -1 when the server sends no length, so progress
                        // then stays at 0.
                        if (total > 0) {
                            // For example, 3,276,800 of 10,000,000 bytes gives 32; the stage is
                            // updated only when this whole percentage changes.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; _stage.value = UpdateStage.Downloading(pct) }
                        }
                    }
                }
            }
            check(part.length() > 0) { "the download was empty" }
            // The final name appears only after the copy completes, so the size check at start
            // sees a finished file.
            check(part.renameTo(file)) { "could not save the download" }
            true
        }.getOrElse {
            part.delete()
            _stage.value = UpdateStage.Failed(it.message ?: "the download failed")
            false
        }
    }

    private fun install(v: RemoteVersion, file: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            _stage.value = UpdateStage.NeedsPermission(v)
            return
        }
        runCatching {
            // The authority must match a FileProvider declared as the package name plus
            // ".updates".
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.updates", file,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            // Installing only means the installer was opened; the install result is not observed
            // here.
            _stage.value = UpdateStage.Installing
        }.onFailure {
            _stage.value = UpdateStage.Failed(it.message ?: "could not open the installer")
        }
    }

    /** Opens the system setting that lets this app install packages. */
    fun openPermissionSettings(activity: Activity) {
        // If no activity handles the settings intent, the failure is dropped and the stage stays
        // unchanged.
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${context.packageName}"))
            )
        }
    }
}
