/*
 * Non-suspending top-level entry that forwards straight to ServerSync.flushPendingLogouts.
 */
package com.calraro.data.remote

internal fun flushPendingLogoutsAsync() {
    ServerSync.flushPendingLogouts()
}
