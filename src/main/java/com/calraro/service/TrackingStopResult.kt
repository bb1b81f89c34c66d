/*
 * Result of stopping a tracking session, with an optional reason.
 */
package com.calraro.service

data class TrackingStopResult(
    val sessionStart: Long,
    val endedAt: Long,
    val pointCount: Int,
    val distanceKm: Double,
    val saved: Boolean,
    val reason: String? = null
)
