/*
 * Replays queued server-side footprint deletions, sending one DELETE for each queued id and
 * timestamp pair.
 */
package com.calraro.data.remote

import android.util.Log
import kotlinx.coroutines.sync.withLock

internal suspend fun ServerSync.flushPendingDeletes() {
    // Holding the mutex keeps this flush from overlapping other work that takes the same lock.
    ServerSync.mutex.withLock {
        for ((id, happenedAt) in ServerSync.readPendingDeletes()) {
            try {
                ServerSync.execute(
                    "DELETE",
                    "${ServerSync.baseUrl()}/api/sync/footprints/$id?at=$happenedAt",
                    null,
                    ServerSync.prefs.serverToken
                )
                // Dequeued only after the DELETE succeeds, so a failed entry is retried on a later
                // flush.
                ServerSync.removePendingDelete(id, happenedAt)
            } catch (e: Exception) {
                Log.w("FootprintSync", "补删服务端足迹失败，保留待办: ${e.message}")
                ServerSync.markSessionExpiredIfUnauthorized(e)
                // Stop at the first failure; the remaining deletes stay queued.
                break
            }
        }
    }
}
