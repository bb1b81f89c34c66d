/*
 * Merges four LocationTrackingService flows into one chosen location and sends each non-null
 * result to Dart as a JSON location event.
 */
package com.calraro

import com.calraro.service.LocationTrackingService
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.flow.combine

/**
 * 把定位流推送给 Dart：记录中且未暂停时用展示坐标，否则用当前坐标；
 * 坐标为空时不推送，地址缺失时发空串。
 */
internal suspend fun MainActivity.streamLocation(events: EventChannel.EventSink) {
    // combine re-runs whenever any of the four flows emits, so a change in a flag alone can resend
    // a location.
    combine(
        LocationTrackingService.displayLocation, LocationTrackingService.currentLocation,
        LocationTrackingService.isTracking, LocationTrackingService.isPaused
    ) { display, current, recording, paused ->
        if (recording && !paused) display else current
    }.collect { current ->
        if (current == null) return@collect
        events.success(gson.toJson(mapOf("type" to "location",
            "data" to mapOf("latitude" to current.latitude, "longitude" to current.longitude,
                "address" to (current.address ?: "")))))
    }
}
