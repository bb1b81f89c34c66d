package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.authenticate
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the sync credentials off the main thread and reports the account back to Flutter as JSON. */
suspend fun MainActivity.runSyncAuth(
    result: MethodChannel.Result,
    serverUrl: String,
    username: String,
    password: String
) {
    try {
        // Runs on the IO dispatcher so the credential check never blocks the main thread.
        val auth = withContext(Dispatchers.IO) {
            ServerSync.authenticate(serverUrl, username, password)
        }
        result.success(
            gson.toJson(
                mapOf("username" to auth.username, "serverUrl" to auth.serverUrl)
            )
        )
    } catch (e: Exception) {
        // Every failure maps to one error code; a null message gets fixed fallback text.
        result.error("SYNC_AUTH_FAILED", e.message ?: "认证失败", null)
    }
}
