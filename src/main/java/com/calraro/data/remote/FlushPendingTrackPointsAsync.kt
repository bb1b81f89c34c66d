/*
 * Suspends while asking ServerSync to upload an empty list of track points.
 */
package com.calraro.data.remote

suspend fun flushPendingTrackPointsAsync() {
    ServerSync.uploadTrackPoints(emptyList())
}
