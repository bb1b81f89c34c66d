/*
 * Checks the stored token with GET /api/whoami and maps the response to VALID, INVALID or
 * UNREACHABLE. A 401 also clears the token and records when the session expired. Other status
 * codes and thrown errors count as unreachable.
 */
package com.calraro.data.remote

import android.util.Log

import okhttp3.Request
import okhttp3.Response

/**
 * 会话可用性校验（GET /api/whoami）：VALID / INVALID(401) / UNREACHABLE
 */
internal suspend fun ServerSync.verifySession(): ServerSync.SessionState {
    // Without configuration the result is INVALID, and no request is made.
    if (!ServerSync.isConfigured()) return ServerSync.SessionState.INVALID
    val token = ServerSync.prefs.serverToken
    val req = Request.Builder()
        .url("${ServerSync.baseUrl()}/api/whoami")
        .header("Authorization", "Bearer $token")
        .get()
        .build()
    return try {
        // use closes the response, and execute() blocks the calling thread until the call
        // finishes.
        ServerSync.probeHttp.newCall(req).execute().use { r: Response ->
            when {
                r.isSuccessful -> ServerSync.SessionState.VALID
                r.code == 401 -> {
                    // 会话失效：清空令牌，记录首次失效时间并置已通知标记
                    ServerSync.prefs.serverToken = ""
                    // This keeps the first expiry time. The stamp is written only while the stored
                    // value is zero or negative, so later 401s do not move it.
                    if (ServerSync.prefs.sessionExpiredAt <= 0L) ServerSync.prefs.sessionExpiredAt = System.currentTimeMillis()
                    ServerSync.prefs.sessionExpiredNotified = true
                    ServerSync.SessionState.INVALID
                }
                else -> ServerSync.SessionState.UNREACHABLE
            }
        }
    } catch (e: Exception) {
        Log.w("FootprintSync", "会话校验失败（视为不可达）: ${e.message}")
        ServerSync.SessionState.UNREACHABLE
    }
}
