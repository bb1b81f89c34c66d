/*
 * Builds the stats map for Dart by asking the repository what a local clear would remove for the
 * range and flags in args. It then adds the pending upload counts from ServerSync, a login flag
 * and a recording flag.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService
import com.calraro.utils.PreferenceManager

/**
 * 汇总统计所需的本地量（足迹/轨迹计数、估算字节数、未同步堆积、登录状态、是否正在记录）。
 */
internal suspend fun MainActivity.collectStats(
    repository: FootprintRepository,
    args: Map<*, *>?
): Map<String, Any> {
    val prefs = PreferenceManager(this)
    // 仅当存在活动行程且定位服务仍存活时才视为正在记录
    val liveEntryId = activeEntryId()
    val local = repository.previewLocalClear(
        rangeFrom(args), rangeTo(args), isClearAll(args), liveEntryId, activeSessionStart())
    // recording needs both a positive live entry id and a live service, so an id of 0 or less
    // always reports false.
    return mapOf(
        "footprints" to local.footprints,
        "trackPoints" to local.trackPoints,
        "bytes" to local.estimatedBytes,
        "pendingPoints" to ServerSync.pendingCount(),
        "pendingFootprints" to ServerSync.pendingFootprintCount(),
        "loggedIn" to prefs.serverToken.isNotBlank(),
        "recording" to (liveEntryId > 0L && LocationTrackingService.isServiceAlive())
    )
}
