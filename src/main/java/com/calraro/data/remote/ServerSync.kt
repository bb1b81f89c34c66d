package com.calraro.data.remote

import android.util.Log
import com.calraro.FootprintApplication
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.local.withLatLngFallback
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.asRequestBody

object ServerSync {

    /**
     * 将轨迹点与待传队列合并后尝试上传，队列最多保留最新的 20000 点，超出部分丢弃并计数。
     * 上传失败时合并结果写回待传队列。
     * @return 失败且 [markSessionExpiredIfUnauthorized] 返回 true 时为 false，此时安排重试；其余为 true。
     */
    suspend fun uploadTrackPoints(points: List<TrackPointEntity>): Boolean = withContext(Dispatchers.IO) {
        var success = true
        // The mutex serializes queue reads and writes with other uploads under the same lock.
        mutex.withLock {
            val file = pendingFile()
            // An unreadable queue is backed up and treated as empty, so new points can still
            // upload.
            val pending = readPointsOrNull(file) ?: run {
                backupCorruptQueue(file)
                emptyList()
            }
            if (pending.isNotEmpty() || points.isNotEmpty()) {
                var merged = pending + points
                // Oldest points are dropped first. For example, 19,500 queued plus 1,000 new is
                // 20,500, so 500 are dropped.
                val dropped = (merged.size - 20_000).coerceAtLeast(0)
                if (dropped > 0) {
                    merged = merged.takeLast(20_000)
                }
                if (dropped > 0) {
                    noteDropped(dropped)
                }
                try {
                    val body = gson.toJson(mapOf("points" to merged))
                    execute("POST", "${baseUrl()}/api/track", body, prefs.serverToken)
                    // The queue is cleared only after the server accepts the batch.
                    if (file.exists()) file.delete()
                    noteSyncResult(true, null)
                } catch (e: Exception) {
                    Log.w("FootprintSync", "轨迹上传失败，已入队 ${merged.size} 条待重试: ${e.message}")
                    val sessionExpired = markSessionExpiredIfUnauthorized(e)
                    noteSyncResult(false, e.message)
                    try {
                        // The trimmed merge replaces the queue file, so the next attempt resends
                        // these points.
                        atomicWriteText(file, gson.toJson(merged))
                    } catch (e1: Exception) {
                        Log.e("FootprintSync", "写入待传队列失败: ${e1.message}")
                    }
                    // A failure returns false, and so triggers a retry, only when
                    // markSessionExpiredIfUnauthorized reports true. Other failures return true
                    // with the queue saved.
                    success = !sessionExpired
                }
            }
        }
        if (!success) {
            schedulePendingRetry()
        }
        success
    }

    /**
     * 60 秒后单次重试上传待传轨迹；仍未成功则再次排期。
     */
    fun schedulePendingRetry() {
        // Only one retry may be pending at a time.
        if (!pendingRetryScheduled.compareAndSet(false, true)) return
        FootprintApplication.appScope.launch {
            var ok = false
            try {
                delay(60_000)
                // An empty list uploads only what is already queued.
                ok = uploadTrackPoints(emptyList())
            } catch (e: CancellationException) {
                pendingRetryScheduled.set(false)
                throw e
            } catch (e: Exception) {
                Log.w("FootprintSync", "待传重试异常，60s 后再试: ${e.message}")
            }
            pendingRetryScheduled.set(false)
            if (!ok) {
                schedulePendingRetry()
            }
        }
    }

    /**
     * 启动定位质量样本周期上传，每 5 分钟一次。
     */
    fun startQualityFlushLoop() {
        if (!isConfigured()) return
        FootprintApplication.appScope.launch {
            while (true) {
                delay(300_000)
                flushPendingQuality()
            }
        }
    }

    /**
     * 将本地全部足迹导出为 JSON 并整体上传到服务器（PUT /api/sync）。
     * 先尝试 gzip 压缩上传，服务端返回 400 时改用不压缩重传。
     * [onProgress] 参数依次为阶段（"prepare" / "upload"）、已处理字节数、总字节数（未知时为 -1）。
     */
    suspend fun uploadFullFromDb(onProgress: ((String, Long, Long) -> Unit)?) = withContext(Dispatchers.IO) {
        if (!isConfigured()) {
            throw ApiException(401, "尚未登录服务器")
        }
        try {
            // A failure to send pending deletes does not block the full upload.
            flushPendingDeletes()
        } catch (e: Exception) {
            Log.w("FootprintSync", "补删服务端足迹失败（继续上传）: ${e.message}")
        }
        val repo = repository
            ?: throw ApiException(500, "本地数据尚未就绪，请重新打开 App 再试")
        val file = File(appContext.cacheDir, "full_upload.json")
        try {
            onProgress?.invoke("prepare", 0L, -1L)
            ProgressOutputStream(BufferedOutputStream(FileOutputStream(file), 262_144)) { written ->
                onProgress?.invoke("prepare", written, -1L)
            }.use { out ->
                repo.writeBackupJson(out) { it.withLatLngFallback() }
            }
            val length = file.length()
            onProgress?.invoke("upload", 0L, length)
            val url = "${baseUrl()}/api/sync"
            val body = GzipProgressFileBody(file, jsonMedia) { sent, total ->
                onProgress?.invoke("upload", sent, total)
            }
            mutex.withLock {
                try {
                    executeBody("PUT", url, body, prefs.serverToken, uploadHttp, mapOf("Content-Encoding" to "gzip"))
                } catch (e: ApiException) {
                    // Only a 400 triggers the uncompressed resend. The file still exists until the
                    // finally block.
                    if (e.status != 400) throw e
                    Log.w("FootprintSync", "gzip 全量上传被拒（${e.message}），改用不压缩重传")
                    executeBody("PUT", url, file.asRequestBody(jsonMedia), prefs.serverToken, uploadHttp)
                }
            }
        } finally {
            // The temporary export is removed whether the upload succeeds or fails.
            file.delete()
        }
    }
}
