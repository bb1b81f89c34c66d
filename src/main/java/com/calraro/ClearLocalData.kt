/*
 * Clears local footprints and track points for a Flutter channel call and refuses while any upload
 * is still pending. The full-sync lock is held from the pending check through the deletion, so a
 * sync cannot run between the check and the delete.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清理本地足迹 / 轨迹点，按传入的参数决定时间范围或全部。前置：待传队列要先全部传完，
 * 在后台线程检查，否则返回 error，避免"还没传上去就删本地"导致数据丢失。
 */
suspend fun MainActivity.clearLocalData(
    result: MethodChannel.Result,
    repository: FootprintRepository,
    args: Map<*, *>?,
) {
    // 占住同步排他锁，直到 finally 才释放；待传检查与本地删除都在锁内进行。
    try { ServerSync.beginFullSync() } catch (_: Exception) {
        // If the lock can't be taken, return before the try, so the finally never calls
        // endFullSync for a lock this call never held.
        result.error("SYNC_RUNNING", "正在和服务器同步全量数据，请等同步结束后再清理", null)
        return
    }
    try {
        val (pendingPoints, pendingFootprints) = withContext(Dispatchers.IO) { ServerSync.pendingCount() to ServerSync.pendingFootprintCount() }
        // A negative count means the queue couldn't be read, so it is treated as possibly
        // non-empty rather than as zero.
        if (pendingPoints < 0 || pendingFootprints < 0) {
            result.error("PENDING", "待传队列读取失败（可能有数据未上传），为避免丢失暂不能清理", null)
            return
        }
        if (pendingPoints > 0 || pendingFootprints > 0) {
            // For example, 3 pending points and 2 pending footprints are reported as 5 items.
            result.error("PENDING", "还有 ${pendingPoints + pendingFootprints} 条数据没有上传到后台，为避免丢失暂不能清理", null)
            return
        }
        val cleared = withContext(Dispatchers.IO) {
            repository.clearLocalFootprints(
                rangeFrom(args),
                rangeTo(args),
                isClearAll(args),
                activeEntryId(),
                activeSessionStart(),
            )
        }
        result.success(mapOf("footprints" to cleared.footprints, "trackPoints" to cleared.trackPoints))
    } catch (e: Exception) {
        result.error("CLEAR_FAILED", e.message ?: "清理失败", null)
    } finally {
        ServerSync.endFullSync() // 释放排他锁
    }
}
