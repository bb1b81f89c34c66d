package com.calraro

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把查询异常以 `QUERY_FAILED` 回报给 Dart，回主线程调用 Dart Result。
 */
internal suspend fun reportQueryFailure(result: MethodChannel.Result, e: Exception) =
    withContext(Dispatchers.Main) { result.error("QUERY_FAILED", e.message, null) }
