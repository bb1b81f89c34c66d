/*
 * Serves the tracking status event channel. On listen it merges four LocationTrackingService flows
 * and passes each emission, together with the sink, to a StatusFlowCollector. pushStatus
 * serializes a snapshot of the tracking flag, pause flag, session start, active entry and last
 * stop result as one JSON string.
 */
package com.calraro

import com.calraro.service.LocationTrackingService
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * 记录状态 EventChannel：监听开始时推送一次当前状态，之后服务的记录 / 暂停 / 新建条目 / 停止结果每次变化都重新推送。
 */
class EventStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
    private var job: Job? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Cancelling the previous collection first keeps a repeated listen from running two
        // collectors on one channel.
        job?.cancel()
        job = MainScope().launch {
            // All four sources are StateFlows, so collecting begins with their current values; the
            // stop result and entry id only enter as whether they are set (non-null, above zero).
            merge(
                LocationTrackingService.isTracking,
                LocationTrackingService.isPaused,
                LocationTrackingService._lastStopResult.map { it != null },
                LocationTrackingService._sharedActiveEntryId.map { it > 0L },
            ).collect(StatusFlowCollector(this@EventStreamHandler, events))
        }
    }

    override fun onCancel(arguments: Any?) {
        job?.cancel()
        job = null
    }

    /** 推送当前状态：是否记录、是否暂停、会话开始时间、记录中的条目与最近一次停止结果。 */
    fun pushStatus(events: EventChannel.EventSink) {
        // entryId comes from tracking_prefs through the activity, not from the service's flow, so
        // it is 0 whenever the prefs say not tracking.
        events.success(activity.gson.toJson(mapOf(
            "tracking" to LocationTrackingService.isTracking.value,
            "paused" to LocationTrackingService.isPaused.value,
            "sessionStart" to LocationTrackingService.sessionStartTime,
            "entryId" to activity.activeEntryId(),
            "lastStop" to LocationTrackingService._lastStopResult.value,
        )))
    }
}
