package com.calraro.utils

import android.util.Log
import com.amap.api.maps.model.LatLng
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * Map-matching: snap a recorded GPS track to the road network.
 *
 * Strategy:
 *   1. Call the AMap Web driving-plan API with the track's first / sampled
 *      waypoints / last points.
 *   2. Fall back to the server proxy when no key is set locally or the direct
 *      call fails.
 *   3. For each raw point, project onto the nearest route segment within 50 m;
 *      points farther than 50 m are returned unchanged so nothing is "snapped"
 *      to a wrong road.
 *
 * Planned routes are kept in a small LRU keyed by the track shape, so tracks
 * with the same shape are planned once.
 */
object TrackSnapper {

    private const val TAG = "TrackSnapper"

    // Tolerance: only snap a point to a road segment within this distance.
    private const val SNAP_THRESHOLD_M = 50.0

    // AMap webservice "direction/driving" endpoint.
    private const val AMAP_DRIVING_URL = "https://restapi.amap.com/v3/direction/driving"

    // Max intermediate waypoints we forward.
    private const val MAX_WAYPOINTS = 16

    private const val EARTH_R = 6_371_000.0
    private const val TIMEOUT_MS = 10_000

    // LRU route cache keyed by track shape.
    private const val CACHE_CAPACITY = 8

    // Access-ordered LinkedHashMap + removeEldestEntry => classic LRU. All reads
    // and writes go through synchronized(cache) below so concurrent snapToRoute
    // calls can't corrupt the map.
    private val cache: LinkedHashMap<String, List<LatLng>> =
        object : LinkedHashMap<String, List<LatLng>>(CACHE_CAPACITY, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LatLng>>): Boolean =
                size > CACHE_CAPACITY
        }

    /**
     * Returns a snapped copy of [points], or null when there are fewer than two
     * points or planning failed (network down / no route).
     *
     * Tries AMap Web directly when the caller has a key locally, otherwise (or
     * when that fails) falls back to the server proxy.
     *
     * @param serverUrl server API origin for the proxy fallback; blank disables
     *   server fallback.
     */
    fun snapToRoute(
        points: List<LatLng>,
        webKey: String?,
        webSignSecret: String?,
        serverUrl: String,
        token: String,
    ): List<LatLng>? {
        if (points.size < 2) return null
        // Cache lookup by track-shape key.
        val key = buildCacheKey(points)
        synchronized(cache) { cache[key] }?.let { return snap(points, it) }

        val route = (if (webKey?.trim().orEmpty().isNotEmpty()) planRouteDirect(points, webKey!!.trim(), webSignSecret) else null)
            ?: planRouteViaServer(points, serverUrl.trimEnd('/'), token)
            ?: return null
        val snapped = snap(points, route)
        synchronized(cache) { cache[key] = route }
        return snapped
    }

    /**
     * Builds a cache key from the track shape: first/last coords + point count
     * + sparse inline coords (~every size/MAX_WAYPOINTS-th point).
     */
    private fun buildCacheKey(points: List<LatLng>): String {
        val sb = StringBuilder()
        sb.append(points.first().latitude).append(',').append(points.first().longitude)
            .append('|')
            .append(points.last().latitude).append(',').append(points.last().longitude)
            .append('|').append(points.size).append('|')
        // Inline roughly MAX_WAYPOINTS evenly-spaced interior coords.
        val step = max(1, points.size / MAX_WAYPOINTS)
        var i = step
        while (i < points.lastIndex) {
            sb.append(points[i].latitude).append(',').append(points[i].longitude).append(';')
            i += step
        }
        return sb.toString()
    }

    /**
     * Sample up to MAX_WAYPOINTS *interior* points of [points]. The start/end are
     * routed separately (origin/destination).
     */
    private fun sampleWaypoints(points: List<LatLng>): List<LatLng> {
        if (points.size <= 2) return emptyList()
        val interior = points.size - 2
        val step = maxOf(1, ceil(interior.toDouble() / MAX_WAYPOINTS).toInt())
        val out = ArrayList<LatLng>()
        var i = step
        while (i < points.size - 1 && out.size < MAX_WAYPOINTS) {
            out.add(points[i])
            i += step
        }
        return out
    }

    // AMap webservice wants "lng,lat" pairs joined by ";" for waypoints and a
    // single "lng,lat" for origin/destination.
    private fun coord(p: LatLng): String = "%.6f,%.6f".format(Locale.US, p.longitude, p.latitude)

    /**
     * Calls AMap's driving planner directly (local key mode), with
     * extensions=base and a `sig` param when a signing secret is configured.
     */
    private fun planRouteDirect(points: List<LatLng>, key: String, signSecret: String?): List<LatLng>? = try {
        val params = LinkedHashMap<String, String>()
        params["origin"] = coord(points.first())
        params["destination"] = coord(points.last())
        val wps = sampleWaypoints(points)
        if (wps.isNotEmpty()) params["waypoints"] = wps.joinToString(";") { coord(it) }
        params["extensions"] = "base"
        val url = amapUrl(AMAP_DRIVING_URL, params, key, signSecret)
        httpGet(url, "direct")?.let { parseDirectPolyline(JSONObject(it)) }
    } catch (e: Exception) {
        Log.w(TAG, "direct plan error: ${e.javaClass.simpleName}")
        null
    }

    /** Extracts the stitched full-route polyline from an AMap driving plan. */
    private fun parseDirectPolyline(root: JSONObject): List<LatLng>? {
        if (root.optString("status") != "1") {
            Log.w(TAG, "direct plan failed: ${root.optString("info")} ${root.optString("infocode")}")
            return null
        }
        val paths = root.optJSONObject("route")?.optJSONArray("paths") ?: return null
        if (paths.length() == 0) return null
        val steps = paths.optJSONObject(0)?.optJSONArray("steps") ?: return null
        val out = ArrayList<LatLng>()
        for (i in 0 until steps.length()) {
            val polyline = steps.optJSONObject(i)?.optString("polyline").orEmpty()
            if (polyline.isBlank()) continue
            // Each step polyline is a ";"-joined list of "lng,lat" pairs.
            for (seg in polyline.split(';')) {
                val parts = seg.split(',')
                if (parts.size != 2) continue
                val lng = parts[0].trim().toDoubleOrNull() ?: continue
                val lat = parts[1].trim().toDoubleOrNull() ?: continue
                out.add(LatLng(lat, lng))
            }
        }
        return if (out.size >= 2) out else null
    }

    /**
     * Builds an AMap webservice URL and appends the optional `sig` signature
     * (MD5 of sorted params + secret).
     */
    private fun amapUrl(base: String, params: Map<String, String>, key: String, signSecret: String?): String {
        val all = LinkedHashMap<String, String>().apply {
            putAll(params)
            put("key", key)
        }
        val query = all.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val sig = signSecret?.takeIf { it.isNotBlank() }?.let { signature(all, it) }
        return if (sig == null) "$base?$query" else "$base?$query&sig=$sig"
    }

    private fun signature(params: Map<String, String>, secret: String): String {
        val sorted = params.entries.sortedBy { it.key }
        val s = sorted.joinToString("&") { "${it.key}=${it.value}" } + secret
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }
    }

    /** Proxy fallback: the server runs the AMap plan with its own key. */
    private fun planRouteViaServer(
        points: List<LatLng>,
        serverBaseUrl: String,
        bearerToken: String,
    ): List<LatLng>? {
        if (serverBaseUrl.isBlank() || bearerToken.isBlank()) return null
        return try {
            val qs = StringBuilder("origin=").append(enc(coord(points.first())))
                .append("&destination=").append(enc(coord(points.last())))
            val wps = sampleWaypoints(points)
            if (wps.isNotEmpty()) {
                qs.append("&waypoints=").append(enc(wps.joinToString(";") { coord(it) }))
            }
            val urlStr = "$serverBaseUrl/api/route?$qs"
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            try {
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code != 200) {
                    Log.w(TAG, "server route planning failed: HTTP $code")
                    return null
                }
                val arr = JSONObject(text).optJSONArray("polyline") ?: return null
                // polyline is [[lng,lat], ...].
                if (arr.length() < 2) return null
                val out = ArrayList<LatLng>(arr.length())
                for (i in 0 until arr.length()) {
                    val pair = arr.getJSONArray(i)
                    out.add(LatLng(pair.getDouble(1), pair.getDouble(0)))
                }
                out
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "server route planning error: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun httpGet(url: String, what: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                Log.w(TAG, "$what route planning failed: HTTP $code")
                return null
            }
            return conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * For each point, find the closest projection onto any "from→to" segment of
     * [line]. If the best projection is within SNAP_THRESHOLD_M, use it; else
     * keep the original point.
     */
    private fun snap(points: List<LatLng>, line: List<LatLng>): List<LatLng> =
        points.map { p ->
            val (proj, dist) = projectOnLine(p, line)
            if (dist.isInfinite() || dist.isNaN()) p else if (dist > SNAP_THRESHOLD_M) p else proj
        }

    /**
     * Returns (snappedPoint, distanceInMeters) for the closest projection of [p]
     * onto the polyline. Projection is done in a local equirectangular plane
     * around the point (fine at this scale) and converted back to lat/lng.
     */
    private fun projectOnLine(p: LatLng, line: List<LatLng>): Pair<LatLng, Double> {
        val rad = PI / 180.0
        val latRad = p.latitude * rad
        // shrink longitude degrees by cos(lat) to make the plane isotropic.
        val cosLat = cos(latRad).let { if (it == 0.0) 1e-9 else it }
        var best: Pair<LatLng, Double> = p to Double.POSITIVE_INFINITY
        for (i in 0 until line.size - 1) {
            val a = line[i]
            val b = line[i + 1]
            val ax = (a.longitude - p.longitude) * rad * EARTH_R * cosLat
            val ay = (a.latitude - p.latitude) * rad * EARTH_R
            val bx = (b.longitude - p.longitude) * rad * EARTH_R * cosLat
            val by = (b.latitude - p.latitude) * rad * EARTH_R
            val vx = bx - ax
            val vy = by - ay
            val len2 = vx * vx + vy * vy
            val t = if (len2 < 1e-12) 0.0 else (-(ax * vx + ay * vy) / len2).coerceIn(0.0, 1.0)
            val cx = ax + t * vx
            val cy = ay + t * vy
            val dist = hypot(cx, cy)
            if (dist < best.second) {
                val lat = p.latitude + cy / (EARTH_R * rad)
                val lng = p.longitude + cx / (EARTH_R * rad * cosLat)
                best = LatLng(lat, lng) to dist
            }
        }
        return best
    }
}
