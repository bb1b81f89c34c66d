/*
 * Converts an AMapLocation to text, trying fields in order and falling back when one is empty or
 * blank.
 */
package com.calraro.service

import com.amap.api.location.AMapLocation

/**
 * 从高德定位提取 city 字符串
 */
fun AMapLocation.toCityStringOrNull(): String? = when {
    city?.isNotBlank() == true -> city
    province?.isNotBlank() == true -> province
    district?.isNotBlank() == true -> district
    else -> null
}

fun AMapLocation.toAddressString(): String {
    // Coordinates are the last fallback, so a string always results, e.g. "31.235, 121.470".
    return address?.takeIf { it.isNotEmpty() }
        ?: (if (!city.isNullOrEmpty() && !district.isNullOrEmpty()) "$city $district" else null)
        ?: poiName?.takeIf { it.isNotEmpty() }
        ?: "%.3f, %.3f".format(latitude, longitude)
}
