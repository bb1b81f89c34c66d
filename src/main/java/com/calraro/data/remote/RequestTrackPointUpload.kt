/*
 * An extension on ServerSync that forwards the given track points to its upload call.
 */
package com.calraro.data.remote

import com.calraro.data.local.TrackPointEntity

suspend fun ServerSync.requestTrackPointUpload(points: List<TrackPointEntity>) {
    ServerSync.uploadTrackPoints(points)
}
