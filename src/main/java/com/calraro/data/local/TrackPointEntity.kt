package com.calraro.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One GPS fix. sessionId is the recording's session key (its footprint's happenedAt), 0 for none;
 * the index on it is the one MIGRATION_18_19 creates.
 */
@Entity(tableName = "track_points", indices = [Index(value = ["sessionId"])])
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val timestamp: Long = 0,
    val speed: Float = 0f,
    val accuracy: Float = 0f,
    val altitude: Double = 0.0,
    val adcode: String? = null,
    val sessionId: Long = 0,
)
