/*
 * Handles a Flutter delete request for one footprint entry. It refuses with TRACKING_ACTIVE when
 * the entry's happenedAt equals the start time of a session that is still recording or closing.
 * Otherwise it deletes the entry locally, asks ServerSync for a remote delete and replies true.
 * Every reply runs on the main dispatcher, and any exception becomes DELETE_FAILED.
 */
package com.calraro

import android.content.Context
import android.util.Log

import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MethodChannel 后台任务：删除足迹条目
 */
class DeleteFootprintEntry(
    private val call: MethodCall,
    private val activity: MainActivity,
    private val repository: FootprintRepository,
    private val result: MethodChannel.Result,
) {
    suspend fun execute() {
        try {
            // The argument must be a bare number, otherwise the cast throws and the call ends in
            // DELETE_FAILED.
            val idToDelete = (call.arguments as Number).toLong()

            val prefs = activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE)
            // 记录中或收尾中的会话开始时间
            val protectedSessions = buildSet {
                // Start times come from the live service state, a session being closed and the
                // saved prefs. A missing session_start reads as 0, and the filter below drops it.
                if (LocationTrackingService.isTracking.value) {
                    add(LocationTrackingService.sessionStartTime)
                }
                if (LocationTrackingService.closingSession > 0) {
                    add(LocationTrackingService.closingSession)
                }
                if (prefs.getBoolean("is_tracking", false)) {
                    add(prefs.getLong("session_start", 0L))
                }
            }.filter { it > 0L }
            val entryToDelete = repository.getEntryById(idToDelete)
            // A missing entry, or one whose happenedAt is null or not positive, is never protected
            // and goes on to the delete.
            val belongsToProtectedSession = entryToDelete?.happenedAt
                ?.let { it > 0L && protectedSessions.contains(it) } == true
            if (belongsToProtectedSession) {
                Log.w("FootprintLoc", "拒绝删除进行中/收尾中的足迹 entry=$idToDelete sessions=$protectedSessions")
                withContext(Dispatchers.Main) {
                    result.error("TRACKING_ACTIVE", "记录中的足迹不能删除，请先停止记录", null)
                }
                return
            }

            val deletedHappenedAt = repository.deleteEntry(idToDelete)
            // deletedHappenedAt is passed on even when it is zero.
            ServerSync.requestRemoteFootprintDelete(idToDelete, deletedHappenedAt)
            withContext(Dispatchers.Main) {
                result.success(true)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                result.error("DELETE_FAILED", e.message, null)
            }
        }
    }
}
