package com.calraro.data.model

/**
 * Parses the "lat, lng" text that toAddressString writes when a fix has no address, latitude
 * first. Anything but two numbers within latitude/longitude range gives null.
 */
fun parseLatLngText(text: String): Pair<Double, Double>? {
    val parts = text.split(',')
    if (parts.size != 2) return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lng = parts[1].trim().toDoubleOrNull() ?: return null
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    return lat to lng
}
