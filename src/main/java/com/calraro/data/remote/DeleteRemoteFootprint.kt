/*
 * Deletes one footprint on the server while holding the shared mutex, then drops it from the
 * pending-delete queue. Any failure queues it for retry and checks whether the error signals an
 * expired session.
 */
package com.calraro.data.remote

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 删除服务器端该条足迹；失败时加入待补删队列（含 `happenedAt`），
 * 之后由 [flushPendingDeletesAsync] 重试。
 */
suspend fun ServerSync.deleteRemoteFootprint(id: Long, happenedAt: Long) {
    withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                val url = baseUrl() + "/api/sync/footprints/" + id + "?at=" + happenedAt
                execute("DELETE", url, null, prefs.serverToken)
            }
            // 删除成功则从待删队列移除
            removePendingDelete(id, happenedAt)
        } catch (e: Exception) {
            // 服务端删除失败：记录并加入待补删队列
            Log.w("FootprintSync", "服务端删除足迹失败，已加入待补删队列: ${e.message}")
            // The queue entry pairs the id with happenedAt, the same value sent as the "at" query
            // parameter.
            addPendingDelete(id, happenedAt)
            ServerSync.markSessionExpiredIfUnauthorized(e)
        }
    }
}
