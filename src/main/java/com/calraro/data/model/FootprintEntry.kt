package com.calraro.data.model

import java.time.LocalDate

/**
 * 足迹记录的领域模型，供 UI、导出与服务端同步使用；字段与 FootprintEntity 一一对应
 * （carbonSavedKg 对应 carbonSaved）。每个参数都有默认值，Gson 从 Dart 的 JSON 构建时缺的字段取默认。
 */
data class FootprintEntry(
    val id: Long = 0,
    val title: String = "",
    val location: String = "",
    val detail: String = "",
    val tags: List<String> = emptyList(),
    val distanceKm: Double = 0.0,
    val happenedOn: LocalDate = LocalDate.ofEpochDay(0),
    val happenedAt: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val weather: String? = null,
    val temperature: Double? = null,
    val carbonSavedKg: Double = 0.0,
    val adcode: String? = null,
    val icon: String = "",
    val address: String? = null,
)

/**
 * Only missing coordinates are filled from the parsed location text. If the text does not parse,
 * the entry is returned unchanged.
 */
fun FootprintEntry.withLatLngFallback(): FootprintEntry {
    if (latitude != null && longitude != null) return this
    val (lat, lng) = parseLatLngText(location) ?: return this
    return copy(
        latitude = latitude ?: lat,
        longitude = longitude ?: lng,
    )
}
