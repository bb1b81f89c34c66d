/*
 * Waits, in a coroutine kept in timeBaseWaitJob, for TimeBase to sync within
 * TIME_BASE_WAIT_TIMEOUT_MS. On success it either restores and resumes a saved session or starts a
 * new one. On timeout or a stop request it resets session state and stops the service for this
 * startId.
 */
package com.calraro.service

import android.app.Service
import android.util.Log
import com.calraro.utils.TimeBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 等待授时完成后再开始或恢复记录；授时失败或已请求停止则停止服务。
 */
internal fun CoroutineScope.startWaitingForTimeBase(
    service: LocationTrackingService,
    startId: Int,
    resumeExisting: Boolean
) {
    // Cancelling any earlier wait leaves only one waiter, so a second call replaces the first.
    LocationTrackingService.timeBaseWaitJob?.cancel()
    LocationTrackingService.timeBaseWaitJob = launch {
        val synced = TimeBase.ensureSynced(LocationTrackingService.TIME_BASE_WAIT_TIMEOUT_MS)
        // The job is cleared once the wait ends, so a later call will not cancel a finished job.
        LocationTrackingService.timeBaseWaitJob = null
        if (!synced || service.stopRequested) {
            Log.w("FootprintLoc", "等待授时被中止 synced=$synced stopRequested=${service.stopRequested}")
            service.clearWaitingForTimeBase()
            service.resetSessionStateAfterStop()
            runCatching { service.stopForeground(Service.STOP_FOREGROUND_REMOVE) }
            service.stopSelf(startId)
            return@launch
        }
        Log.i("FootprintLoc", "授时完成，可以开始记录 ${TimeBase.describe()}")
        service.clearWaitingForTimeBase()
        if (resumeExisting) {
            service.restoreTrackingStateFromPrefs()
            // A session is resumed only if the restored prefs mark tracking as active; otherwise
            // the service stops for this startId.
            if (LocationTrackingService._sharedIsTracking.value) service.resumeRestoredSessionOrSegment(startId)
            else service.stopSelf(startId)
        } else {
            LocationTrackingService.startTracking(service)
        }
    }
}
