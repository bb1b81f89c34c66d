/*
 * Upserts footprints to the server and removes them from the pending queue only after success.
 */
package com.calraro.data.remote

import com.calraro.data.model.FootprintEntry

suspend fun requestFootprintSync(footprints: List<FootprintEntry>) {
    val ok = ServerSync.upsertFootprints(footprints)
    if (ok) {
        // 成功即从队列移除；失败时保留
        ServerSync.removePendingFootprints(footprints)
    }
}
