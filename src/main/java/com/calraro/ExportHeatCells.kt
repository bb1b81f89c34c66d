/*
 * Turns the repository's heat grid for startDay into a JSON payload for Dart, with each cell's
 * integer grid coordinates converted back to degrees. Success is posted on the main thread, and
 * any exception goes through reportQueryFailure.
 */
package com.calraro

import com.calraro.data.repository.FootprintRepository
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导出热力栅格：把每个格子还原为度后以 JSON 回报 Dart，回主线程调用 Dart Result。
 * 失败时以 `QUERY_FAILED` 回报。
 */
internal suspend fun MainActivity.exportHeatCells(
    repository: FootprintRepository,
    startDay: Int,
    result: MethodChannel.Result
) {
    try {
        val data = repository.getHeatCells(startDay)
        // For example, a latGrid of 31234 becomes 31.234 degrees, while weight and totalPoints
        // pass through unchanged.
        val payload = mapOf(
            "totalPoints" to data.totalPoints,
            // 栅格坐标除以 1000 还原为度
            "cells" to data.cells.map { mapOf(
                "lat" to it.latGrid / 1000.0,
                "lng" to it.lngGrid / 1000.0,
                "weight" to it.weight
            ) }
        )
        withContext(Dispatchers.Main) { result.success(gson.toJson(payload)) }
    } catch (e: Exception) {
        reportQueryFailure(result, e)
    }
}
