/*
 * Requests the server's health endpoint and reads the HTTP Date header. It passes that time and
 * the measured round trip to AppClock, then returns whether the clock reports itself synced.
 */
package com.calraro.data.remote

import com.calraro.utils.AppClock
import okhttp3.Request

internal suspend fun ServerSync.fetchServerTime(): Boolean {
    if (!ServerSync.isReady()) return false
    if (ServerSync.prefs.serverUrl.isBlank()) return false
    // Taken before the request is built, so the round trip covers the whole call.
    val clientSendMs = System.currentTimeMillis()
    return try {
        val request = Request.Builder()
            .url("${ServerSync.baseUrl()}/api/health")
            .get()
            .build()
        ServerSync.probeHttp.newCall(request).execute().use { response ->
            val clientRecvMs = System.currentTimeMillis()
            val dateHeader = response.header("Date") ?: return false
            val parsed = ServerSync.parseHttpDate(dateHeader) ?: return false
            // Round-trip time lets the clock compensate for network delay.
            AppClock.onHttpDate(parsed, clientRecvMs - clientSendMs)
            AppClock.isSynced()
        }
    } catch (e: Exception) {
        false
    }
}
