/*
 * Runs collectStats on the IO dispatcher and answers the Dart call with the resulting map as JSON.
 */
package com.calraro

import com.calraro.data.repository.FootprintRepository
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 调度器上汇总统计，再以 JSON 回报 Dart。
 * 异常时回报 `STATS_FAILED`。
 */
internal suspend fun MainActivity.replyStats(
    result: MethodChannel.Result,
    repository: FootprintRepository,
    args: Map<*, *>?
) {
    try {
        val stats = withContext(Dispatchers.IO) { collectStats(repository, args) }
        result.success(gson.toJson(stats))
    } catch (e: Exception) {
        // A null exception message falls back to fixed text, so the STATS_FAILED error always
        // carries a message.
        result.error("STATS_FAILED", e.message ?: "统计失败", null)
    }
}
