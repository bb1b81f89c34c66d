/*
 * Top-level entry that forwards straight to ServerSync.flushPendingDeletes, which runs under the
 * sync mutex.
 */
package com.calraro.data.remote

internal suspend fun flushPendingDeletesAsync() {
    ServerSync.flushPendingDeletes()
}
