/*
 * Samples the weather for one tracking session and folds its temperature into that session's
 * active entry. The session is checked as still current both before and after the network fetch.
 * Then, under weatherWriteMutex, the stored entry is changed only if it still belongs to that
 * session and a value differs; it is then saved, mirrored into activeEntry and sent for server
 * sync. Whatever happens, weatherSamplingSession is cleared if it still holds this session id.
 */
package com.calraro.service

import android.util.Log
import com.amap.api.location.AMapLocation
import com.calraro.data.remote.ServerSync
import com.calraro.utils.EnvInfoFetcher
import kotlinx.coroutines.sync.withLock

internal suspend fun LocationTrackingService.sampleWeather(
    sessionId: Long,
    location: AMapLocation?,
    includeWeather: Boolean
) {
    try {
        if (!LocationTrackingService._sharedIsTracking.value || sessionId != LocationTrackingService._sessionStartTime) return

        val lat = location?.latitude ?: return
        val lon = location.longitude

        val snapshot = try {
            EnvInfoFetcher.fetchWeatherSnapshot(applicationContext, lat, lon, location.adCode)
        } catch (e: Exception) {
            Log.w("FootprintLoc", "weather sample fetch failed: ${e.message}")
            markWeatherSampleAttempt(sessionId)
            return
        }
        // This is checked again because the fetch suspends, and tracking may stop or a new session
        // may begin meanwhile.
        if (!LocationTrackingService._sharedIsTracking.value || sessionId != LocationTrackingService._sessionStartTime) return

        val snapshotTemp = snapshot.temperature
        if (snapshotTemp == null) {
            markWeatherSampleAttempt(sessionId)
        }
        val avgTemp = snapshotTemp?.let { temp ->
            appendTemperatureSample(sessionId, temp)
        }

        weatherWriteMutex.withLock {
            val entryId = activeEntryId
            if (entryId <= 0L) return@withLock
            val current = repository.getEntryById(entryId) ?: return@withLock
            // Skip if the active entry is not this session's: its happenedAt must equal sessionId.
            if (current.happenedAt != sessionId) return@withLock

            // Snapshot weather only fills an empty weather field and never overwrites an existing
            // one.
            val nextWeather = if (includeWeather) current.weather ?: snapshot.weather else current.weather
            val nextTemp = avgTemp ?: current.temperature
            if (nextWeather == current.weather && nextTemp == current.temperature) return@withLock

            val updated = current.copy(
                weather = nextWeather,
                temperature = nextTemp
            )
            repository.saveEntry(updated)
            if (activeEntryId == entryId) {
                activeEntry = updated
            }
            ServerSync.requestFootprintSync(listOf(updated.copy(id = entryId)))
            Log.d(
                "FootprintLoc",
                "weather sample session=$sessionId temp=${snapshot.temperature} avg=$avgTemp"
            )
        }
    } catch (e: Exception) {
        Log.w("FootprintLoc", "weather sample failed: ${e.message}")
    } finally {
        // compareAndSet clears the marker only if no newer session has replaced it.
        weatherSamplingSession.compareAndSet(sessionId, 0L)
    }
}
