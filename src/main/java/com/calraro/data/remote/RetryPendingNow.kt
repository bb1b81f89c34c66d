/*
 * Retries pending sync work only when ServerSync is configured, returning false otherwise.
 */
package com.calraro.data.remote

/**
 * 用空列表触发一次轨迹点补传，再重放待上传的脚印队列；两者都成功才返回 true。
 */
suspend fun ServerSync.retryPendingNow(): Boolean {
    if (!ServerSync.isConfigured()) return false
    val uploadOk = ServerSync.uploadTrackPoints(emptyList())
    // This runs even if the upload failed, because both results are taken before they are
    // combined.
    val footprintsOk = ServerSync.flushPendingFootprints()
    return uploadOk && footprintsOk
}
