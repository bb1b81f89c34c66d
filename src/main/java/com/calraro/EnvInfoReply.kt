/*
 * Answers a Flutter method call with environment details for an optional coordinate pair. The
 * details are fetched on the IO dispatcher and flattened into a map before the reply is sent.
 */
package com.calraro

import com.calraro.utils.EnvInfoFetcher
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EnvInfoReply(
    private val result: MethodChannel.Result,
    private val activity: MainActivity,
    private val lat: Double?,
    private val lng: Double?,
) {
    suspend fun run() {
        // Any exception from the fetch or the map building yields an empty map, so this reply
        // always reports success and never an error.
        val info = withContext(Dispatchers.IO) {
            try {
                val env = EnvInfoFetcher.fetch(activity, lat, lng)
                // Only non-null fields become keys. For example, a result with just city and
                // weather set gives a two-entry map.
                buildMap<String, Any> {
                    env.city?.let { put("city", it) }
                    env.adcode?.let { put("adcode", it) }
                    env.latitude?.let { put("latitude", it) }
                    env.longitude?.let { put("longitude", it) }
                    env.weather?.let { put("weather", it) }
                    env.temperature?.let { put("temperature", it) }
                    env.altitude?.let { put("altitude", it) }
                    env.address?.let { put("address", it) }
                }
            } catch (_: Exception) {
                emptyMap<String, Any>()
            }
        }
        // Sent after withContext returns, back on the dispatcher that called run.
        result.success(info)
    }
}
