/*
 * Defines the Room row for a footprint and a helper that fills in missing coordinates by parsing
 * the location text.
 */
package com.calraro.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calraro.data.model.parseLatLngText
import java.time.LocalDate

/**
 * 足迹表 footprints 的一行。列与 MIGRATION_16_17 的建表语句一致，另加 MIGRATION_20_21 的 address；
 * tags 与 happenedOn 经 [Converters] 存为 TEXT / 纪元日。每个参数都有默认值，Gson 读备份时缺的字段取默认。
 */
@Entity(tableName = "footprints")
data class FootprintEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val location: String = "",
    val detail: String = "",
    val tags: List<String> = emptyList(),
    @ColumnInfo(name = "distance_km") val distanceKm: Double = 0.0,
    @ColumnInfo(name = "happened_on") val happenedOn: LocalDate = LocalDate.ofEpochDay(0),
    /** 录制会话键（会话开始的毫秒时间）；手动足迹为 null。 */
    @ColumnInfo(name = "happened_at") val happenedAt: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val weather: String? = null,
    val temperature: Double? = null,
    @ColumnInfo(name = "carbon_saved") val carbonSaved: Double = 0.0,
    val adcode: String? = null,
    val icon: String = "",
    val address: String? = null,
)

/**
 * Returns the row as it is when both coordinates are already set, so the text is only parsed when
 * at least one is missing.
 */
fun FootprintEntity.withLatLngFallback(): FootprintEntity {
    if (latitude != null && longitude != null) return this
    /**
     * When parseLatLngText yields null, the row is returned unchanged rather than failing.
     */
    val (lat, lng) = parseLatLngText(location) ?: return this
    /**
     * Only the missing side is taken from the text. For example, latitude 31.2 with a null
     * longitude keeps 31.2 and takes only lng from the parsed pair.
     */
    return copy(
        latitude = latitude ?: lat,
        longitude = longitude ?: lng,
    )
}
