/*
 * Asks the configured server for location-based details (city, adcode, weather, temperature,
 * address). It returns null when the server is unconfigured, the request fails, or every field
 * comes back empty.
 */
package com.calraro.data.remote

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun ServerSync.fetchEnvInfo(latitude: Double, longitude: Double): ServerSync.ServerEnvInfo? {
    if (!ServerSync.isConfigured()) return null
    return try {
        // Longitude goes first: latitude 31.2, longitude 121.5 gives location=121.5,31.2.
        val url = "${ServerSync.baseUrl()}/api/env?location=$longitude,$latitude"
        val body = ServerSync.executeBody("GET", url, null, ServerSync.prefs.serverToken, ServerSync.envHttp)
        val map = ServerSync.gson.fromJson(body, Map::class.java) ?: return null
        // Strings are trimmed and blank ones become null, so "  " counts as absent.
        val city = (map["city"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        val adcode = (map["adcode"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        val weather = (map["weather"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        val temperature = (map["temperature"] as? Number)?.toDouble()
        val address = (map["address"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        if (city == null && adcode == null && weather == null && temperature == null && address == null) return null
        ServerSync.ServerEnvInfo(city, adcode, weather, temperature, address)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not treated as a failed fetch.
        throw e
    } catch (e: Exception) {
        Log.w("FootprintSync", "fetchEnvInfo 失败: ${e.javaClass.simpleName}")
        null
    }
}
