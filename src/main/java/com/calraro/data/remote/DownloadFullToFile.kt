/*
 * Streams the full /api/sync response straight into a fixed cache file and returns that file. The
 * work runs on the IO dispatcher under the shared mutex, so it cannot overlap other calls that
 * take the same lock. Progress callbacks are throttled, and a gzip payload is rejected after
 * download.
 */
package com.calraro.data.remote

import android.os.SystemClock

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 流式下载完整同步快照到缓存文件，返回下载到的 File。
 * 直接从网络流写入磁盘，避免整体读入内存。
 * @param onProgress 可选回调 (已下载字节, 总字节数)，在 IO 线程触发
 */
internal suspend fun ServerSync.downloadFullToFile(onProgress: ((Long, Long) -> Unit)?): File = withContext(Dispatchers.IO) {
    // Fails with a 401 before touching the network when no server is configured.
    if (!isConfigured()) throw ServerSync.ApiException(401, "尚未登录服务器")
    val cacheFile = File(appContext.cacheDir, FULL_DOWNLOAD_FILE)
    mutex.withLock {
        val request = Request.Builder()
            .url(baseUrl() + "/api/sync")
            .header("Authorization", "Bearer " + prefs.serverToken)
            .header("Accept-Encoding", "identity")
            .get()
            .build()
        uploadHttp.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                val txt = resp.body?.string()
                // The message comes from the JSON "error" field. If the body is unparsable or the
                // field is absent, it falls back to a re-login hint for 401 or to "HTTP <code>".
                val msg = try {
                    val map = gson.fromJson(txt ?: "", Map::class.java)
                    map?.get("error") as? String
                } catch (_: Exception) { null } ?: if (resp.code == 401) "登录凭证失效，请重新登录" else "HTTP ${resp.code}"
                throw ServerSync.ApiException(resp.code, msg)
            }
            val body = resp.body
                ?: throw ServerSync.ApiException(200, "服务器返回空数据")
            // This is -1 when the length is unknown; the final callback then reports the file
            // length as the total, so progress still ends at 100%.
            val totalSize = body.contentLength()
            var bytesRead = 0L
            var lastProgressTime = 0L
            BufferedOutputStream(FileOutputStream(cacheFile), 256 * 1024).use { out ->
                body.byteStream().use { inp ->
                    val buf = ByteArray(128 * 1024)
                    var n: Int
                    while (inp.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n)
                        bytesRead += n
                        // 每 200ms 最多回调一次进度
                        val now = SystemClock.elapsedRealtime()
                        // Because lastProgressTime starts at 0, the first chunk normally reports.
                        // After that, a chunk 150 ms after the last report is skipped, and one 210
                        // ms after it fires.
                        if (onProgress != null && now - lastProgressTime >= 200) {
                            onProgress(bytesRead, totalSize)
                            lastProgressTime = now
                        }
                    }
                }
            }
            // 最后回调一次，确保进度达到 100%
            onProgress?.invoke(cacheFile.length(), if (totalSize > 0) totalSize else cacheFile.length())
            // 检测是否为 gzip 压缩文件
            if (isGzipFile(cacheFile)) {
                throw ServerSync.ApiException(200, "服务器返回了压缩数据，请更新服务端后重试")
            }
        }
        cacheFile
    }
}
