/*
 * Sends footprint entries that are still pending to the server with a PUT, serialized under the
 * shared ServerSync mutex. Failures never propagate: the result is recorded through noteSyncResult
 * and the call returns false.
 */
package com.calraro.data.remote

import android.util.Log

import com.calraro.data.model.FootprintEntry
import com.calraro.data.model.withLatLngFallback

import kotlinx.coroutines.sync.withLock

import java.util.concurrent.CancellationException

/**
 * 上行：把仍待同步的足迹增量 upsert 到中控（PUT /api/sync/footprints）。
 * 失败：不抛出，记录同步结果并返回 false。
 */
internal suspend fun ServerSync.upsertFootprints(
    footprints: List<FootprintEntry>,
): Boolean {
    return try {
        // Filtering and sending happen under one lock, so the pending check and the upload run
        // together relative to other holders of this mutex.
        ServerSync.mutex.withLock {
            val pending = ServerSync.filterStillPending(footprints)
            // When nothing is pending, no request is sent and no result is recorded, yet the
            // function still returns true.
            if (pending.isNotEmpty()) {
                val body = ServerSync.gson.toJson(mapOf("footprints" to pending.map { e -> e.withLatLngFallback() }))
                ServerSync.execute(
                    "PUT",
                    "${ServerSync.baseUrl()}/api/sync/footprints",
                    body,
                    ServerSync.prefs.serverToken,
                )
                ServerSync.noteSyncResult(true, null)
            }
        }
        true
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Log.w("FootprintSync", "足迹增量同步失败（已记入待同步队列，联网后重试）: ${e.message}")
        ServerSync.markSessionExpiredIfUnauthorized(e)
        ServerSync.noteSyncResult(false, e.message)
        false
    }
}
