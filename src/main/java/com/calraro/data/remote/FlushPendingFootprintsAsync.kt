/*
 * Top-level entry that forwards straight to ServerSync.flushPendingFootprints with no extra
 * handling.
 */
package com.calraro.data.remote

internal suspend fun flushPendingFootprintsAsync() {
    ServerSync.flushPendingFootprints()
}
