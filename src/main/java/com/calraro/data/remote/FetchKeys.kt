/*
 * Fetches three keys from the configured server and maps them into ServerKeys. It returns null
 * when the server is unconfigured, the body parses to null, or the request throws.
 */
package com.calraro.data.remote

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun ServerSync.fetchKeys(): ServerSync.ServerKeys? {
    if (!ServerSync.isConfigured()) return null
    return try {
        val url = "${ServerSync.baseUrl()}/api/keys"
        val body = ServerSync.executeBody("GET", url, null, ServerSync.prefs.serverToken, ServerSync.envHttp)
        val map = ServerSync.gson.fromJson(body, Map::class.java) ?: return null
        // A missing or non-string field becomes an empty string instead of failing the whole
        // fetch.
        ServerSync.ServerKeys(
            androidKey = (map["androidKey"] as? String)?.trim() ?: "",
            webKey = (map["webKey"] as? String)?.trim() ?: "",
            webSignSecret = (map["webSignSecret"] as? String)?.trim() ?: "",
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("FootprintSync", "fetchKeys 失败: ${e.javaClass.simpleName}")
        null
    }
}
