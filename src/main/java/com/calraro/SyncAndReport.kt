/*
 * Answers a Flutter time-sync request. An already-synced clock replies true at once without IO;
 * otherwise TimeBase.ensureSynced runs on IO and its result is sent back.
 */
package com.calraro

import com.calraro.utils.AppClock
import com.calraro.utils.TimeBase

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按需同步时间并把结果回给 Flutter。
 * - 已校准直接返回 true；否则在 IO 线程同步，返回同步结果。
 */
suspend fun MethodChannel.Result.syncAndReport(timeoutMs: Long) {
    if (AppClock.isSynced()) {
        success(true)
        return
    }
    val ok = withContext(Dispatchers.IO) {
        TimeBase.ensureSynced(timeoutMs)
    }
    success(ok)
}
