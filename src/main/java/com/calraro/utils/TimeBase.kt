/*
 * Obtains one authoritative time sample by trying NTP first and then a server time fetch, stopping
 * once AppClock reports itself synced. requestSync runs a single round on a background IO scope,
 * and an atomic flag drops any call made while a round is running. requestSyncIfDue limits those
 * requests to one per 15 minutes of elapsed realtime. ensureSynced suspends, retrying every 3
 * seconds, until the clock is synced or the optional timeout passes. init hands the application
 * context to AppClock.
 */
package com.calraro.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.fetchServerTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ══════════════════════════════════════════════════════════════════
 *  [校时调度器]  全局唯一决策点：该向谁要“一次”授时？
 * ══════════════════════════════════════════════════════════════════
 *
 *  查询链（第一个成功即停）：
 *      NTP → ServerSync 兜底。
 */
object TimeBase {

    /**
     * 900000 ms is 15 minutes.
     */
    private const val RESYNC_INTERVAL_MS = 900000L
    private const val TAG = "FootprintClock"

    @Volatile
    private var nextResyncAtElapsedMs = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncing = AtomicBoolean(false)

    fun init(context: Context) {
        AppClock.init(context.applicationContext)
    }

    /** 主动请求授时（忙时短路）。 */
    fun requestSync() {
        if (!syncing.compareAndSet(false, true)) return
        scope.launch { try { syncOnce() } finally { syncing.set(false) } }
    }

    /** 距上次请求超过 RESYNC_INTERVAL_MS 时才请求授时。 */
    fun requestSyncIfDue() {
        val now = SystemClock.elapsedRealtime()
        if (now < nextResyncAtElapsedMs) return
        // The next deadline is set before requestSync runs, so a request dropped because a round
        // is already running still uses up the interval.
        nextResyncAtElapsedMs = now + RESYNC_INTERVAL_MS
        requestSync()
    }

    /** 单轮授时：先 NTP，失败再用服务器时间兜底。 */
    suspend fun syncOnce(): Boolean {
        // If the clock is already synced, the round makes no network call.
        if (AppClock.isSynced()) return true

        // ① NTP 主路
        val sample = NtpClient.query()
        if (sample != null) {
            AppClock.onNtp(sample.offsetMs, sample.rttMs, sample.server)
            if (AppClock.isSynced()) return true
        }

        // ② 服务器时间兜底
        val headerOk = ServerSync.fetchServerTime()
        // A successful fetch is not enough on its own; AppClock must also report synced.
        if (headerOk && AppClock.isSynced()) return true

        Log.w(TAG, "本轮授时失败，等待网络可用后重试")
        return false
    }

    /**
     * 等待“权威时间”就绪；timeoutMs ≤ 0 时不设超时，每 3 秒重试一次。
     */
    suspend fun ensureSynced(timeoutMs: Long = 0): Boolean {
        if (AppClock.isSynced()) return true
        val start = SystemClock.elapsedRealtime()
        if (AppClock.isSynced()) return true
        syncOnce()
        while (!AppClock.isSynced()) {
            // With timeoutMs = 10000, the loop gives up on the first check made at least 10 s
            // after the start.
            if (timeoutMs > 0 && SystemClock.elapsedRealtime() - start >= timeoutMs) return false
            delay(3000)
            if (AppClock.isSynced()) break
            syncOnce()
        }
        return true
    }

    fun describe(): String = "source=${AppClock.sourceLabel()} offset=${AppClock.currentOffsetMs()}ms"
}
