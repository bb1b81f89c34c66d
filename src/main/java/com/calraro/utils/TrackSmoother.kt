/*
 * Cleans a GPS track in three stages: it thins long inputs, then averages each point with nearby
 * points, then removes points that lie close to a straight line between kept neighbours. Each
 * stage returns input of fewer than three points unchanged. All distances use a flat local
 * projection, in metres, in which longitude is scaled by the cosine of the mean latitude.
 */
package com.calraro.utils

import com.amap.api.maps.model.LatLng
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot

/**
 * GPS 轨迹预处理：先做邻近点均值平滑（折线更顺、减少抖动），再用 RDP 删掉共线中间点。
 */
object TrackSmoother {
    private const val EARTH_R = 6_371_000.0

    /** 约束道格拉斯—普克偏差（米）；在控制地图卡顿与视觉损伤之间取舍 */
    private const val DP_TOLERANCE_M = 3.0

    /** 邻近均值窗口长度（点数），以当前点为中心 */
    private const val SMOOTH_WINDOW = 5

    /** 平滑与原点偏离超过此距离则沿用原始坐标，避免在急转处削角 */
    private const val SMOOTH_MAX_DEVIATION_M = 15.0

    /**
     * 平滑 + 简化的输入点数上限。
     * 点数较大时先抽稀，避免 O(n×w) 窗口累加与 RDP 过重。
     */
    private const val MAX_INPUT_POINTS = 2000

    fun process(points: List<LatLng>): List<LatLng> {
        if (points.size < 3) return points
        val base = thinForProcess(points)
        return simplify(smooth(base))
    }

    private fun thinForProcess(points: List<LatLng>): List<LatLng> {
        val n = points.size
        if (n <= MAX_INPUT_POINTS) return points
        // For example, n = 4500 gives step = ceil(2.25) = 3, which keeps indices 0, 3, …, 4497
        // plus index 4499, for 1501 points.
        val step = ceil(n / MAX_INPUT_POINTS.toDouble()).toInt().coerceAtLeast(1)
        return points.filterIndexed { i, _ ->
            i % step == 0 || i == n - 1
        }
    }

    /**
     * Equirectangular approximation: it is accurate over short GPS gaps but drifts over long spans
     * or near the poles.
     */
    fun geoDistM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val lat0 = Math.toRadians((aLat + bLat) / 2.0)
        val dx = EARTH_R * Math.toRadians(bLng - aLng) * cos(lat0)
        val dy = EARTH_R * Math.toRadians(bLat - aLat)
        return hypot(dx, dy)
    }

    fun smooth(points: List<LatLng>): List<LatLng> {
        if (points.size < 3) return points
        val n = points.size
        val wLen = SMOOTH_WINDOW.toDouble()
        return points.mapIndexed { i, orig ->
            if (i < 2 || i >= n - 2) {
                orig
            } else {
                var sumLat = 0.0
                var sumLng = 0.0
                // The ±2 range here and the divisor wLen both assume SMOOTH_WINDOW is 5, so they
                // must change together.
                for (j in (i - 2)..(i + 2)) {
                    // The loop reads the original points, not already-smoothed ones, so each
                    // average is independent of the order of processing.
                    sumLat += points[j].latitude
                    sumLng += points[j].longitude
                }
                val avgLat = sumLat / wLen
                val avgLng = sumLng / wLen
                if (geoDistM(orig.latitude, orig.longitude, avgLat, avgLng) > SMOOTH_MAX_DEVIATION_M) {
                    orig
                } else {
                    LatLng(avgLat, avgLng)
                }
            }
        }
    }

    fun simplify(points: List<LatLng>): List<LatLng> {
        if (points.size < 3) return points
        val keep = BooleanArray(points.size) { false }
        keep[0] = true
        keep[points.lastIndex] = true
        val stack = ArrayDeque<IntArray>()
        stack.addLast(intArrayOf(0, points.lastIndex))

        while (stack.isNotEmpty()) {
            val pair = stack.removeLast()
            val i0 = pair[0]
            val i1 = pair[1]
            val a = points[i0]
            val b = points[i1]
            // Points are projected relative to a, so the chord a→b runs from the origin to (dxAb,
            // dyAb).
            val cosL = cos(Math.toRadians((a.latitude + b.latitude) / 2.0))
            val dxAb = EARTH_R * Math.toRadians(b.longitude - a.longitude) * cosL
            val dyAb = EARTH_R * Math.toRadians(b.latitude - a.latitude)
            val segLen2 = dxAb * dxAb + dyAb * dyAb
            var maxDist = 0.0
            var maxIdx = -1
            for (i in (i0 + 1) until i1) {
                val p = points[i]
                val px = EARTH_R * Math.toRadians(p.longitude - a.longitude) *
                    cos(Math.toRadians((p.latitude + a.latitude) / 2.0))
                val py = EARTH_R * Math.toRadians(p.latitude - a.latitude)
                val dist =
                    if (segLen2 < 1e-12) {
                        hypot(px, py)
                    } else {
                        // Clamping t measures distance to the segment, not to the infinite line.
                        val t = ((px * dxAb + py * dyAb) / segLen2).coerceIn(0.0, 1.0)
                        hypot(px - t * dxAb, py - t * dyAb)
                    }
                if (dist > maxDist) {
                    maxDist = dist
                    maxIdx = i
                }
            }
            // The farthest point splits the range when it lies more than 3 m away; otherwise every
            // interior point is dropped. Using an explicit stack avoids deep recursion.
            if (maxIdx > 0 && maxDist > DP_TOLERANCE_M) {
                keep[maxIdx] = true
                stack.addLast(intArrayOf(i0, maxIdx))
                stack.addLast(intArrayOf(maxIdx, i1))
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }
}
