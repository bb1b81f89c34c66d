package com.calraro.data.local

import com.calraro.data.model.parseLatLngText

/**
 * Only missing coordinates are filled from the parsed location text. If the text does not parse,
 * the entity is returned unchanged.
 */
fun FootprintEntity.withLatLngFallback(): FootprintEntity {
    if (latitude != null && longitude != null) return this
    val (lat, lng) = parseLatLngText(location) ?: return this
    return copy(
        latitude = latitude ?: lat,
        longitude = longitude ?: lng,
    )
}
