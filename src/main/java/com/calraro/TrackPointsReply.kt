/*
 * Loads stored track points either for one session or for a time window. Each point is converted
 * into a five-field map, and the list is serialized to JSON with the activity's Gson instance.
 * Both the result and any error are delivered on the main dispatcher.
 */
package com.calraro

import com.calraro.data.local.TrackPointEntity
import com.calraro.data.repository.FootprintRepository
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrackPointsReply(
    private val sessionId: Long,
    private val repository: FootprintRepository,
    private val startTime: Long,
    private val endTime: Long,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        try {
            // A positive session id takes priority. Zero or a negative id falls back to the
            // startTime to endTime query, so sessionId 0 always queries by time.
            val entities: List<TrackPointEntity> = when {
                sessionId > 0L -> repository.getTrackPointsBySession(sessionId)
                else -> repository.getTrackPointsOnce(startTime, endTime)
            }
            // The capacity is preallocated to the entity count, and the output keeps the
            // repository's order.
            val list = buildList(entities.size) {
                for (entity in entities) {
                    add(
                        mapOf(
                            "latitude" to entity.latitude,
                            "longitude" to entity.longitude,
                            "timestamp" to entity.timestamp,
                            "speed" to entity.speed,
                            "accuracy" to entity.accuracy,
                        )
                    )
                }
            }
            val json = activity.gson.toJson(list)
            withContext(Dispatchers.Main) {
                result.success(json)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                result.error("QUERY_FAILED", e.message, null)
            }
        }
    }
}
