package com.calraro.data.local

/**
 * Restore dedupe key of a track point. The key queries return no coordinates, so [identity] uses
 * only sessionId and timestamp, which a point read back from the database and the same point in a
 * backup both carry.
 */
data class TrackPointKey(
    val sessionId: Long,
    val timestamp: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
) {
    fun identity(): String = "$sessionId|$timestamp"
}
