/*
 * Finishes a tracking session after stop. Under flushMutex it saves the points frozen at stop,
 * stores the session as a footprint and publishes that result in _lastStopResult, then uploads the
 * saved points. Any exception publishes a failed result instead. In every case it then clears the
 * closing-session marker and posts main-thread cleanup that stops the service or keeps it alive
 * for sleep, unless a new session began meanwhile.
 */
package com.calraro.service

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.location.AMapLocation
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.requestTrackPointUpload
import com.calraro.utils.AppClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * 停止收尾：在 flushMutex 保护下写入 STOP 定格的点批并把会话保存为足迹，
 * 随后上传本次写入的点，最后在主线程做收尾清理。
 */
internal suspend fun CoroutineScope.finalizeTrackingStop(
    service: LocationTrackingService,
    sessionId: Long,
    pendingAtStop: List<AMapLocation>,
    finalDurationMs: Long,
    stopEntryId: Long,
    frozenTotalDistanceM: Float,
    frozenArrivalLocation: AMapLocation?
) {
    // Stays empty when nothing is pending, the session id is invalid or the save throws, so the
    // upload below then receives an empty list.
    var uploadPoints: List<TrackPointEntity> = emptyList()
    try {
        service.flushMutex.withLock {
            if (pendingAtStop.isNotEmpty()) {
                // A non-positive id counts as invalid: the points are dropped, but the footprint
                // save below still runs.
                if (sessionId <= 0L) {
                    Log.w("FootprintLoc", "会话号无效，丢弃 STOP 定格的点批 ${pendingAtStop.size} 个")
                } else try {
                    // The save error is caught here so the footprint is still saved from whatever
                    // points were already stored.
                    uploadPoints = service.repository.saveTrackPoints(pendingAtStop, sessionId)
                } catch (e: Exception) {
                    Log.e("FootprintLoc", "Stop flush failed: ${e.message}", e)
                }
            }
            val result = service.saveTrackingSessionAsFootprint(
                finalDurationMs,
                sessionId,
                stopEntryId,
                frozenTotalDistanceM,
                frozenArrivalLocation
            )
            LocationTrackingService._lastStopResult.value = result
        }
        // 上传本次收尾写入的点
        ServerSync.requestTrackPointUpload(uploadPoints)
    } catch (e: Exception) {
        // This catch also receives errors from the footprint save and the upload, so a result is
        // published even after points were written.
        Log.e("FootprintLoc", "Failed to finalize tracking session: ${e.message}", e)
        // 保存失败时也发布停止结果，避免界面停留在停止中
        LocationTrackingService._lastStopResult.value = TrackingStopResult(
            sessionId, AppClock.now(), 0, 0.0, false, "保存失败：${e.message}"
        )
    } finally {
        // 收尾结束（无论成功/失败/取消），若当前仍指向本 session 则清除「收尾中」标记
        LocationTrackingService._sharedClosingSession.compareAndSet(sessionId, 0L)
        // The block runs later on the main thread, so the marker is checked again there and
        // cleared only if it still equals this session id.
        Handler(Looper.getMainLooper()).post {
            if (LocationTrackingService._sharedClosingSession.get() == sessionId) {
                LocationTrackingService._sharedClosingSession.set(0L)
            }
            // 会话号不匹配说明收尾期间已开始新会话，跳过清理以免停掉新会话
            if (LocationTrackingService._sessionStartTime != sessionId) {
                Log.d("FootprintLoc", "收尾期间已开始新会话，跳过收尾清理避免误杀")
                return@post
            }
            runCatching { service.locationClient?.disableBackgroundLocation(true) }
            service.resetSessionStateAfterStop()
            // 车机休眠收尾：保留服务等待唤醒，不 stopForeground/stopSelf
            if (service.sleepStopping) {
                service.keepAliveForSleep()
                Log.d("FootprintLoc", "车机休眠收尾完成，服务保留等待唤醒")
            } else {
                runCatching { service.stopForeground(Service.STOP_FOREGROUND_REMOVE) }
                service.stopSelf()
            }
        }
    }
}
