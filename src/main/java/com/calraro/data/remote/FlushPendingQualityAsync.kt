/*
 * Top-level entry that forwards straight to ServerSync.flushPendingQuality with no extra handling.
 */
package com.calraro.data.remote

internal suspend fun flushPendingQualityAsync() {
    ServerSync.flushPendingQuality()
}
