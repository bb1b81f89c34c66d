/*
 * Collects session-expiry and dropped-data notice state on the IO dispatcher, then replies to
 * Flutter with one JSON string.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.utils.PreferenceManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replyNoticeStatus(result: MethodChannel.Result, activity: MainActivity, prefs: PreferenceManager) {
    val noticeData = withContext(Dispatchers.IO) {
        mapOf(
            "sessionExpired" to prefs.sessionExpiredAt,
            "sessionExpiredNotice" to (prefs.sessionExpiredAt > 0 && !prefs.sessionExpiredNotified),
            "pending" to ServerSync.pendingCount().coerceAtLeast(0),
            "pendingFootprints" to ServerSync.pendingFootprintCount().coerceAtLeast(0),
            "droppedPoints" to prefs.droppedPoints,
            "droppedFootprints" to prefs.droppedFootprints,
            "droppedNoticePending" to prefs.droppedNoticePending
        )
    }
    result.success(activity.gson.toJson(noticeData))
}
