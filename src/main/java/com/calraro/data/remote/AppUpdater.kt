/*
 * Checks a server for a newer build of this app, downloads the APK into app-private storage,
 * verifies it and hands it to the system installer. `check` turns the server's JSON into an
 * `UpdateInfo`, and `download` takes that object. `download` first tries to reuse a cached file
 * that still matches. Otherwise it streams to a `.tmp` file while hashing, checks size, SHA-256,
 * package name and versionCode, then renames the file into place and deletes other `app-update*`
 * files. `install` needs the unknown-sources permission; without it, it opens the settings page
 * and returns false. One object-wide mutex serializes downloads, so two downloads never write the
 * same temp file together.
 */
package com.calraro.data.remote

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import com.google.gson.Gson

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新。
 *
 * 流程：查服务器版本 → 下载 APK → 校验 → FileProvider 拉起系统安装器。
 * 校验用 versionCode，不依赖 versionName；安装本身由系统安装器完成。
 */
object AppUpdater {

    private const val TAG = "FootprintUpdate"
    private const val APK_DIR = "apk"
    private const val APK_PREFIX = "app-update"
    /**
     * 300 MiB = 314,572,800 bytes; the download aborts as soon as the running total passes this.
     */
    private const val MAX_APK_BYTES = 300L * 1024L * 1024L
    /**
     * 262,144 bytes between progress callbacks.
     */
    private const val PROGRESS_STEP = 256L * 1024L

    private val gson = Gson()
    /**
     * One shared client; the 60 s read timeout applies to each read, not to the whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class CurrentVersion(val versionCode: Long, val versionName: String)

    /** 本机版本（versionCode 同时兼容 API<28 的 int） */
    fun currentVersion(context: Context): CurrentVersion {
        // Any failure yields versionCode 0 and an empty name instead of an exception.
        val pm = context.packageManager
        return try {
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, 0)
            }
            // From API 28, `longVersionCode` holds the full 64-bit code; earlier versions only
            // have the int field.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkg.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkg.versionCode.toLong()
            }
            CurrentVersion(code, pkg.versionName ?: "")
        } catch (e: Exception) {
            Log.w(TAG, "读取本机版本失败: ${e.message}")
            CurrentVersion(0, "")
        }
    }

    /** 服务器版本信息（对应 GET /api/app 的返回） */
    data class UpdateInfo(
        val available: Boolean,
        val versionCode: Long,
        val versionName: String,
        val size: Long,
        val sha256: String,
        val downloadPath: String,
    ) {
        /** 服务器是否真的登记了版本（versionCode>0 才算有可更新的安装包） */
        val hasVersion: Boolean get() = versionCode > 0
    }

    /**
     * 查询服务器上的最新版本。失败或未配置服务器返回 null（由调用方处理）。
     */
    suspend fun check(
        serverUrl: String,
        checkPath: String = "/api/app",
        fallbackDownloadPath: String = "/api/app/latest.apk",
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        val base = serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext null
        val checkUrl = base + "/" + checkPath.trimStart('/')
        val request = Request.Builder().url(checkUrl).get().build()
        try {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "查询版本失败: HTTP ${resp.code}")
                    return@use null
                }
                // Gson parses into an untyped `Map`, where JSON numbers arrive as `Double`, hence
                // the `Number` casts below.
                val body = resp.body?.string() ?: return@use null
                val root = gson.fromJson(body, Map::class.java) ?: return@use null
                // Missing fields fall back to false, 0 or an empty string, and a blank
                // `downloadPath` is replaced by `fallbackDownloadPath`.
                UpdateInfo(
                    available = root["available"] as? Boolean ?: false,
                    versionCode = (root["versionCode"] as? Number)?.toLong() ?: 0,
                    versionName = root["versionName"] as? String ?: "",
                    size = (root["size"] as? Number)?.toLong() ?: 0,
                    sha256 = root["sha256"] as? String ?: "",
                    downloadPath = (root["downloadPath"] as? String)?.takeIf { it.isNotBlank() }
                        ?: fallbackDownloadPath,
                )
            }
        } catch (e: Exception) {
            // Network errors, malformed JSON and a non-2xx status all end as null.
            Log.w(TAG, "查询版本失败: ${e.message}")
            null
        }
    }

    private fun apkFile(context: Context, versionCode: Long): File {
        // versionCode 42 gives "app-update-42.apk", and 0 gives "app-update.apk"; both carry
        // `APK_PREFIX`, so `cleanupOldApks` can find them.
        val name = if (versionCode > 0) "$APK_PREFIX-$versionCode.apk" else "$APK_PREFIX.apk"
        return File(File(context.filesDir, APK_DIR), name)
    }

    /**
     * 下载最终安装包到 App 私有目录（外部不可见），并用 SHA256 校验。
     * onProgress(已下载, 总大小)。失败抛异常。
     */
    suspend fun download(
        context: Context,
        serverUrl: String,
        info: UpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File = downloadMutex.withLock {
        withContext(Dispatchers.IO) {
            val base = serverUrl.trim().trimEnd('/')
            // A path starting with "http" (this includes "https") is used as an absolute URL;
            // otherwise it is joined to the server base.
            val downloadUrl = if (info.downloadPath.startsWith("http")) {
                info.downloadPath
            } else {
                base + "/" + info.downloadPath.trimStart('/')
            }

            val dir = File(context.filesDir, APK_DIR).apply { mkdirs() }
            val finalFile = apkFile(context, info.versionCode)

            // On reuse, progress is reported once as complete and no network request is made.
            reusableApk(context, info, finalFile)?.let { apk ->
                onProgress(apk.length(), apk.length())
                Log.i(TAG, "复用已下载安装包: ${apk.absolutePath}, ${apk.length()} 字节")
                cleanupOldApks(dir, keep = apk)
                return@withContext apk
            }

            // For example "app-update-42.apk.tmp"; deleting it first drops leftovers from an
            // interrupted earlier run.
            val tmp = File(dir, finalFile.name + ".tmp")
            tmp.delete()

            val request = Request.Builder().url(downloadUrl).get().build()
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            // The server-declared size is the fallback total, replaced below by Content-Length
            // when that is positive (it is -1 when unknown).
            var total = info.size
            // 起点取负步长，保证首个数据块就会上报一次进度
            var lastReportedBytes = -PROGRESS_STEP

            try {
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val hint = if (resp.code == 404) "服务器上没有安装包" else "${resp.code}"
                        throw IllegalStateException(hint)
                    }
                    val source = resp.body ?: throw IllegalStateException("下载失败：响应为空")
                    if (source.contentLength() > 0) total = source.contentLength()
                    source.byteStream().use { input ->
                        tmp.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                downloaded += read
                                // The check runs after the write, so the temp file can exceed the
                                // limit by up to one buffer before the catch block deletes it.
                                if (downloaded > MAX_APK_BYTES) {
                                    throw IllegalStateException("安装包超过 300MB，已中止")
                                }
                                // With full 64 KiB reads this reports at 64 KiB, 320 KiB, 576 KiB
                                // and so on. The second condition also reports every chunk once a
                                // known total is reached.
                                if (downloaded - lastReportedBytes >= PROGRESS_STEP || total in 1..downloaded) {
                                    lastReportedBytes = downloaded
                                    onProgress(downloaded, total)
                                }
                            }
                            output.flush()
                        }
                    }
                    // This final call ensures the caller sees the end state even when the last
                    // chunk fell between reporting steps.
                    onProgress(downloaded, total)

                    if (downloaded <= 0) throw IllegalStateException("下载失败：内容为空")
                    // The exact-size check only applies when the server declared a size.
                    if (info.size > 0 && downloaded != info.size) {
                        throw IllegalStateException("下载不完整：服务器声明 ${info.size} 字节，实际下载 $downloaded")
                    }
                }
            } catch (e: Exception) {
                // Every failure, including coroutine cancellation, removes the partial file and
                // rethrows.
                tmp.delete()
                throw e
            }

            // The digest was fed while streaming, so no second pass over the file is needed; no
            // hash from the server means no check.
            if (info.sha256.isNotBlank()) {
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(info.sha256, ignoreCase = true)) {
                    tmp.delete()
                    throw IllegalStateException("安装包校验失败（SHA-256 不一致），请重新上传")
                }
            }

            // Package name and versionCode are checked before anything existing is replaced.
            verifyApkVersion(context, tmp, info)

            // The old file is deleted first because `renameTo` can fail when the target exists.
            if (finalFile.exists() && !finalFile.delete()) {
                tmp.delete()
                throw IllegalStateException("无法替换旧安装包")
            }
            if (!tmp.renameTo(finalFile)) {
                tmp.delete()
                throw IllegalStateException("无法保存安装包")
            }
            Log.i(TAG, "安装包已保存: ${finalFile.absolutePath}, ${finalFile.length()} 字节, versionCode=${info.versionCode}")
            // Removes every other prefixed file, including APKs of older versions.
            cleanupOldApks(dir, keep = finalFile)
            finalFile
        }
    }

    /**
     * Parses the archive with `PackageManager`. It throws when the APK cannot be parsed, when the
     * package name differs, or when a positive server versionCode differs from the APK's own.
     */
    private fun verifyApkVersion(context: Context, apk: File, info: UpdateInfo) {
        val pm = context.packageManager
        val apkInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.absolutePath, 0)
        } ?: throw IllegalStateException("安装包无法解析，请重新下载")

        val apkVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            apkInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            apkInfo.versionCode.toLong()
        }
        if (apkInfo.packageName != context.packageName) {
            throw IllegalStateException("安装包包名不匹配：${apkInfo.packageName}")
        }
        if (info.versionCode > 0 && apkVersionCode != info.versionCode) {
            throw IllegalStateException("安装包版本不匹配：服务器声明 ${info.versionCode}，实际下载到 $apkVersionCode")
        }
        Log.i(TAG, "安装包校验通过: versionCode=$apkVersionCode, versionName=${apkInfo.versionName}")
    }

    /**
     * Only versioned file names are reused, since "app-update.apk" cannot be tied to a version.
     * Every check runs again, including a full rehash, and any failure deletes the file and
     * returns null so the download proceeds.
     */
    private fun reusableApk(context: Context, info: UpdateInfo, target: File): File? {
        if (info.versionCode <= 0 || !target.exists() || target.length() <= 0) return null
        return runCatching {
            verifyApkVersion(context, target, info)
            if (info.size > 0 && target.length() != info.size) {
                throw IllegalStateException("已有安装包大小不匹配：${target.length()} != ${info.size}")
            }
            if (info.sha256.isNotBlank() && !sha256(target).equals(info.sha256, true)) {
                throw IllegalStateException("已有安装包 SHA-256 不匹配")
            }
            target
        }.getOrElse { error ->
            Log.w(TAG, "已有安装包不可复用（${error.message}），删除后重下")
            target.delete()
            null
        }
    }

    /**
     * Produces lowercase hex in the same format as the streaming digest in `download`.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun cleanupOldApks(dir: File, keep: File) {
        // `listFiles` returns null when the directory is missing, which skips cleanup; `keep` is
        // matched by `File` equality, that is, by path.
        dir.listFiles()?.forEach { file ->
            if (file != keep && (file.name.startsWith(APK_PREFIX))) {
                if (file.delete()) Log.i(TAG, "已清理旧安装包: ${file.name}")
            }
        }
    }

    /** 是否已允许"安装未知应用" */
    fun canInstall(context: Context): Boolean {
        // Before API 26 there is no per-app install permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    /** 打开"允许安装未知应用"授权页 */
    fun openInstallPermission(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // `FLAG_ACTIVITY_NEW_TASK` is needed because `context` may not be an Activity.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "打不开安装权限页: ${e.message}")
        }
    }

    /**
     * 拉起系统安装器安装该 APK。
     */
    fun install(context: Context, apk: File): Boolean {
        // A missing file throws, but a missing permission only returns false after opening
        // settings, so the caller can retry once access is granted.
        if (!apk.exists()) throw IllegalStateException("安装包不存在，请重新下载")
        if (!canInstall(context)) {
            openInstallPermission(context)
            return false
        }

        // `getUriForFile` throws `IllegalArgumentException` if no path configured for this
        // authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        Log.i(TAG, "准备安装: ${apk.absolutePath} (${apk.length()} 字节), uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, since the file itself sits
            // in private storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        return true
    }

    private val downloadMutex = Mutex()
}
