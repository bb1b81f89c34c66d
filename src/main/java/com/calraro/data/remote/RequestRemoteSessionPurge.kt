/*
 * Passes id and timestamp to ServerSync.deleteRemoteFootprint, the same call used for footprint
 * deletes.
 */
package com.calraro.data.remote

suspend fun requestRemoteSessionPurge(id: Long, happenedAt: Long) {
    ServerSync.deleteRemoteFootprint(id, happenedAt)
}
