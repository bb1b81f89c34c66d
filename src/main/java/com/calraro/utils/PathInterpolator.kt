package com.calraro.utils

import com.amap.api.maps.model.LatLng

object PathInterpolator {

    /**
     * Catmull-Rom 样条插值，把原始 GPS 点之间做平滑插值。
     *
     * @param points 原始 GPS 点列表
     * @param multiplier 每两点之间插值点数（越大越平滑）
     * @return 插值后的平滑点列表
     *
     * 特点：C1 连续（一阶导数连续），曲线严格经过所有原始点。
     */
    fun interpolate(points: List<LatLng>, multiplier: Int = 5): List<LatLng> {
        // Lists under 3 points come back unchanged, as the same instance.
        if (points.size < 3) return points
        val result = mutableListOf<LatLng>()

        val first = points.first()
        val last = points.last()

        // 构造带两端辅助点的扩展列表，用于需要 p0,p1,p2,p3 四点的 Catmull-Rom
        // 端点用"镜像反射"策略：laux = 2*P_0 - P_1（前端）、raux = 2*P_n - P_{n-1}（后端）
        val extended = ArrayList<LatLng>(points.size + 2)
        // Mirroring makes the tangent at the first point (P1-P0), so the curve leaves along the
        // first segment.
        val laux = LatLng(
            2.0 * first.latitude - points[1].latitude,
            2.0 * first.longitude - points[1].longitude
        )
        extended.add(laux)
        extended.addAll(points)
        val raux = LatLng(
            2.0 * last.latitude - points[points.size - 2].latitude,
            2.0 * last.longitude - points[points.size - 2].longitude
        )
        extended.add(raux)

        val segCount = extended.size - 2
        // There are n-1 segments, one per pair of neighbouring original points. Output size is
        // (n-1)*multiplier+1, e.g. 4 points ×5 gives 16.
        for (seg in 1 until segCount) {
            val p0 = extended[seg - 1]
            val p1 = extended[seg]
            val p2 = extended[seg + 1]
            val p3 = extended[seg + 2]

            // 以 p1 为起点、p2 为终点，按 multiplier 采样
            for (i in 0 until multiplier) {
                // t stops before 1, so a segment's end point is left to the next segment's t=0 and
                // never appears twice. With multiplier ≤ 0, only the last point is returned.
                val t = i.toDouble() / multiplier
                result.add(catmullRom(p0, p1, p2, p3, t))
            }
        }

        // 追加最后一个原始点，保证曲线严格经过终点
        result.add(points.last())
        return result
    }

    /**
     * Catmull-Rom 插值在 t ∈ [0, 1] 处的位置，严格经过 p1（t=0）和 p2（t=1）。
     * 公式：C(t) = 0.5 * [
     *   (2 * p1) +
     *   (-p0 + p2) * t +
     *   (2*p0 - 5*p1 + 4*p2 - p3) * t^2 +
     *   (-p0 + 3*p1 - 3*p2 + p3) * t^3
     * ]
     */
    private fun catmullRom(p0: LatLng, p1: LatLng, p2: LatLng, p3: LatLng, t: Double): LatLng {
        val t2 = t * t
        val t3 = t2 * t

        val lat = 0.5 * (
            2.0 * p1.latitude +
            (-p0.latitude + p2.latitude) * t +
            (2.0 * p0.latitude - 5.0 * p1.latitude + 4.0 * p2.latitude - p3.latitude) * t2 +
            (-p0.latitude + 3.0 * p1.latitude - 3.0 * p2.latitude + p3.latitude) * t3
        )

        val lng = 0.5 * (
            2.0 * p1.longitude +
            (-p0.longitude + p2.longitude) * t +
            (2.0 * p0.longitude - 5.0 * p1.longitude + 4.0 * p2.longitude - p3.longitude) * t2 +
            (-p0.longitude + 3.0 * p1.longitude - 3.0 * p2.longitude + p3.longitude) * t3
        )

        return LatLng(lat, lng)
    }
}
