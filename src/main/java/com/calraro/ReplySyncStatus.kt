/*
 * Retries pending uploads at once and replies to Flutter with the outcome, the remaining queue
 * counts and the last-sync fields as JSON.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.retryPendingNow
import com.calraro.utils.PreferenceManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replySyncStatus(result: MethodChannel.Result, activity: MainActivity) {
    // Without a configured server no retry is attempted, and the reply carries ok false with a
    // reason instead of counts.
    if (!ServerSync.isConfigured()) {
        result.success(activity.gson.toJson(mapOf("ok" to false, "reason" to "未登录或未配置服务器")))
        return
    }
    val ok = withContext(Dispatchers.IO) { ServerSync.retryPendingNow() }
    // Counts are read after the retry finishes, so they show what is still queued; negatives are
    // clamped to 0.
    val counts = withContext(Dispatchers.IO) {
        Triple(ServerSync.pendingCount().coerceAtLeast(0), ServerSync.pendingFootprintCount().coerceAtLeast(0), ServerSync.pendingDeleteCount().coerceAtLeast(0))
    }
    val prefs = PreferenceManager(activity)
    result.success(activity.gson.toJson(
        mapOf("ok" to ok, "pending" to counts.first, "pendingFootprints" to counts.second, "pendingDeletes" to counts.third,
            "lastSyncAt" to prefs.lastSyncAt, "lastSyncOk" to prefs.lastSyncOk, "lastSyncError" to prefs.lastSyncError)
    ))
}
