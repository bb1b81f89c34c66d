package com.calraro.data.model

// Longer suffixes first, so 自治区 is dropped whole rather than only its 区.
private val ADMIN_SUFFIXES = listOf("特别行政区", "自治州", "自治区", "地区", "市", "省", "区", "县")

/**
 * 去掉首尾空白与一个行政区划后缀，使“北京市”与“北京”比较相等；只剩后缀本身时原样返回。
 */
fun normalizeCityName(name: String): String {
    val trimmed = name.trim()
    val suffix = ADMIN_SUFFIXES.firstOrNull { trimmed.length > it.length && trimmed.endsWith(it) }
    return if (suffix == null) trimmed else trimmed.removeSuffix(suffix)
}
