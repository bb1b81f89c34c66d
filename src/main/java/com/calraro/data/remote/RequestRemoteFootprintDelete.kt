/*
 * Asks ServerSync to delete the remote footprint identified by id and timestamp.
 */
package com.calraro.data.remote

suspend fun requestRemoteFootprintDelete(id: Long, happenedAt: Long) {
    ServerSync.deleteRemoteFootprint(id, happenedAt)
}
