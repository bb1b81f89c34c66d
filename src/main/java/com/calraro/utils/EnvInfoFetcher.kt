/*
 * Fills in environment details for footprint entries and for on-demand weather queries: city,
 * adcode, address, weather, temperature and altitude. It uses the AMap location SDK and AMap web
 * endpoints, with the ServerSync proxy as a fallback. Coordinates come from the caller, from a
 * recent tracked fix or from a one-shot fix; they feed reverse geocoding, whose adcode then drives
 * the weather lookup. enrichFootprint runs fetch on a background scope, then rereads, merges and
 * saves the entry while holding entryWriteMutex, which it shares with the recording service's
 * weather sampling. Network and parse failures surface as null fields, not as exceptions.
 */
package com.calraro.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.calraro.data.model.normalizeCityName
import com.calraro.data.model.parseLatLngText
import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.fetchEnvInfo
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService
import com.calraro.service.toCityStringOrNull
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object EnvInfoFetcher {

    private const val TAG = "FootprintEnv"

    /**
     * SupervisorJob keeps one failed enrichment from cancelling the scope and the other jobs
     * launched on it; the IO dispatcher suits the blocking HTTP calls and latch waits below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Short timeouts bound each request, because one fetch can chain a reverse geocode, a weather
     * call and a server proxy call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /** 足迹条目的读改写锁：环境补全与记录中的天气采样（服务的 weatherWriteMutex）共用。 */
    internal val entryWriteMutex = Mutex()

    private const val REGEO_URL = "https://restapi.amap.com/v3/geocode/regeo"
    private const val WEATHER_URL = "https://restapi.amap.com/v3/weather/weatherInfo"

    /** 复用最近定位的最大时长。 */
    private const val LAST_LOCATION_MAX_AGE_MS = 10 * 60 * 1_000L
    /** 允许极小的设备时间漂移，但拒绝明显的未来坐标。 */
    private const val LOCATION_TIME_SKEW_TOLERANCE_MS = 5_000L

    /** 环境信息。所有字段可空，拿不到就是 null。 */
    data class EnvInfo(
        val city: String? = null,
        /** 当地 adcode。 */
        val adcode: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val weather: String? = null,
        val temperature: Double? = null,
        val altitude: Double? = null,
        val address: String? = null,
    )

    /** 逆地理结果：城市、adcode 与地址。 */
    private data class Geo(
        val city: String? = null,
        val adcode: String? = null,
        val address: String? = null,
    )

    /**
     * Result of fetchWeatherSnapshot; both fields stay null when neither the local key nor the
     * server proxy yields anything.
     */
    data class WeatherSnapshot(
        val weather: String? = null,
        val temperature: Double? = null,
    )

    /**
     * 后台补全一条足迹的城市 / 海拔 / 天气 / 温度，原地静默更新。
     * 任何失败都吞掉，绝不打断记录本身。
     *
     * 跨过定位和网络请求后，写库前必须重新读取记录：
     * 原记录若已被替换（happenedAt 不再匹配），就放弃这轮环境补全。
     */
    fun enrichFootprint(
        context: Context,
        repository: FootprintRepository,
        entryId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double? = null,
        expectedLocation: String? = null,
        expectedHappenedAt: Long? = null,
    ) {
        /**
         * Ids of zero or below are ignored, because the entry must be reread by id after the
         * fetch.
         */
        if (entryId <= 0L) return
        /**
         * The launched coroutine keeps only the application context, so it never holds on to the
         * caller's context.
         */
        val appCtx = context.applicationContext
        scope.launch {
            // Tracks whether lock() actually succeeded, so that finally unlocks only a mutex this
            // coroutine holds; unlocking a Mutex that isn't locked throws.
            var locked = false
            try {
                // The slow location and network work runs before taking the lock, so the shared
                // weather sampling isn't blocked while it runs.
                val info = fetch(appCtx, latitude, longitude)
                // 读改写在 entryWriteMutex 下进行，免得与记录中的天气采样互相覆盖对方刚写的字段。
                entryWriteMutex.lock()
                locked = true
                // If the entry was deleted in the meantime, stop quietly; finally still releases
                // the lock.
                val entry = repository.getEntryById(entryId) ?: return@launch
                if (expectedHappenedAt != null && entry.happenedAt != expectedHappenedAt) {
                    Log.d(TAG, "enrich skipped: entry $entryId 已被替换（happenedAt 不匹配）")
                    return@launch
                }
                // 定位没拿到有效海拔时，退回调用方给出的海拔（0 / NaN / Infinity 视为没有）。
                val envAltitude = info.altitude
                    ?: altitude?.takeIf { it.isFinite() && it != 0.0 }?.let { round1(it) }
                val city = info.city
                val sameLocation = sameRecordedLocation(entry.location, expectedLocation)
                // 地点需要补城市时直接用城市；否则地点文本未被改动且城市不同，就以 “原地点 → 城市” 追加。
                val location = if (needsCity(entry.location) && !city.isNullOrBlank()) {
                    city
                } else if (sameLocation && !entry.location.contains(" → ") &&
                    !city.isNullOrBlank() && normalizeCityName(city) != normalizeCityName(entry.location)
                ) {
                    "${entry.location.trim()} → $city"
                } else {
                    entry.location
                }
                // 已有字段保持不变，环境补全只填补仍为空的字段。
                val weather = entry.weather ?: info.weather
                val temperature = entry.temperature ?: info.temperature
                val altitude = entry.altitude ?: envAltitude
                val adcode = entry.adcode ?: info.adcode
                val address = entry.address ?: info.address

                val merged = entry.copy(
                    location = location,
                    weather = weather,
                    temperature = temperature,
                    altitude = altitude,
                    adcode = adcode,
                    address = address,
                )
                // Reads the entry again just before writing, in case it was replaced after the
                // first read; when no expected time was given, the check is skipped.
                val stillCurrent = expectedHappenedAt == null ||
                    repository.getEntryById(entryId)?.happenedAt == expectedHappenedAt
                if (!stillCurrent) {
                    Log.d(TAG, "enrich aborted: entry $entryId 写前已被替换")
                    return@launch
                }
                // Nothing changed, so there is no save and no sync request.
                if (merged == entry) return@launch

                repository.saveEntry(merged)
                // The synced copy carries entryId as its id, so the server receives the same
                // record that was saved locally.
                ServerSync.requestFootprintSync(listOf(merged.copy(id = entryId)))
                Log.d(TAG, "enriched footprint $entryId: ${merged.weather} ${merged.temperature}℃ ${merged.altitude}m")
            } catch (e: Exception) {
                Log.w(TAG, "enrich footprint failed: ${e.message}")
            } finally {
                // Covers the early return@launch paths as well as exceptions thrown after the lock
                // was taken.
                if (locked) entryWriteMutex.unlock()
            }
        }
    }

    /** 只在地址文本仍是发起后台补全时那一份时追加城市，避免晚到的结果覆盖用户编辑。 */
    private fun sameRecordedLocation(actual: String, expected: String?): Boolean =
        expected == null || actual == expected

    /**
     * 取当前环境信息。传入的经纬度优先于定位获取到的，适用于“补全单条记录”。
     * 传 null 则自动定位。取不到的字段为 null。
     */
    suspend fun fetch(
        context: Context,
        latitude: Double? = null,
        longitude: Double? = null,
    ): EnvInfo = withContext(Dispatchers.IO) {
        // 仅自动定位时复用最近定位，拿不到再单点定位。
        // 显式传入坐标时永不复用：补全旧足迹不能把后台过期点当成“现在”的天气/城市。
        val location = if (latitude == null || longitude == null) {
            // The recent tracked fix is tried first; oneShotLocation can block this IO thread for
            // up to 8 seconds.
            recentLocation() ?: oneShotLocation(context)
        } else {
            null
        }
        // 优先用显式传入坐标（补全单条记录），否则用定位到的
        val lat = latitude ?: location?.latitude
        val lng = longitude ?: location?.longitude

        // A missing or blank key becomes an empty string, which disables every local AMap web call
        // below.
        val key = ApiKeyManager.getWebApiKey(context)?.trim().orEmpty()
        val sign = ApiKeyManager.getWebSignSecret(context)
        // Without a key or coordinates, an empty Geo is used, which sends the code down the
        // server-proxy path.
        val geo = if (key.isNotEmpty() && lat != null && lng != null) {
            reverseGeocode(key, sign, lat, lng)
        } else {
            Geo()
        }

        // 本地逆地理没拿到城市/adcode 时，改由服务端代理取地址与天气。
        val server = if (geo.city != null || geo.adcode != null) {
            null
        } else {
            fetchViaServer(lat, lng)
        }
        val resolvedGeo = if (geo.city != null || geo.adcode != null) {
            geo
        } else {
            Geo(city = server?.city, adcode = server?.adcode, address = server?.address)
        }

        // When neither geocoding source gave an adcode, falls back to the adCode carried by the
        // location fix, if one was obtained.
        val adcode = resolvedGeo.adcode ?: location?.adCode?.takeIf { it.isNotBlank() }
        val serverWeather = serverWeather(server)
        // Weather priority runs local lookup by adcode, then the server result already fetched,
        // then a fresh server call. That last call happens only when server is still null, so the
        // proxy is called at most once per fetch.
        val weather = if (key.isNotEmpty()) {
            if (adcode != null && adcode.isNotBlank()) {
                fetchWeather(key, sign, adcode)
                    ?: serverWeather
                    // 本地天气失败且之前没问过服务端时，再走一次服务端代理
                    ?: if (server == null) serverWeather(fetchViaServer(lat, lng)) else null
            } else {
                // 没有 adcode 时本地 Key 查不了天气，只用服务端代理的结果。
                serverWeather
            }
        } else {
            // 未配置高德 Key，只用服务端代理的结果
            serverWeather
        }

        // The city from reverse geocoding wins; otherwise the location fix's own city text is
        // used.
        val city = resolvedGeo.city ?: location?.toCityStringOrNull()

        EnvInfo(
            city = city,
            adcode = adcode,
            latitude = lat,
            longitude = lng,
            weather = weather?.first,
            temperature = weather?.second,
            // 海拔为 0 或 NaN/Infinity 时当作“没拿到”（模拟器等常报 0），记为 null 而非 0m。
            altitude = location?.altitude?.takeIf { it.isFinite() && it != 0.0 }?.let { round1(it) },
            address = geo.address ?: resolvedGeo.address ?: server?.address,
        )
    }

    /**
     * 按需查询天气：优先用本地高德 Key，取不到再走服务端代理。
     */
    suspend fun fetchWeatherSnapshot(
        context: Context,
        latitude: Double?,
        longitude: Double?,
        adcode: String? = null,
    ): WeatherSnapshot = withContext(Dispatchers.IO) {
        val key = ApiKeyManager.getWebApiKey(context)?.trim().orEmpty()
        val sign = ApiKeyManager.getWebSignSecret(context)
        // A given adcode is trimmed and used directly; a blank one counts as absent and triggers a
        // reverse geocode when a key and coordinates exist.
        val resolvedAdcode = adcode?.trim()?.takeIf { it.isNotBlank() }
            ?: if (key.isNotEmpty() && latitude != null && longitude != null) {
                reverseGeocode(key, sign, latitude, longitude).adcode
            } else {
                null
            }
            ?.takeIf { it.isNotBlank() }
        val localWeather = if (key.isNotEmpty() && resolvedAdcode != null) {
            fetchWeather(key, sign, resolvedAdcode)
        } else {
            null
        }
        // The proxy takes raw coordinates, so it works even when no adcode could be resolved.
        val server = if (localWeather == null && latitude != null && longitude != null) {
            fetchViaServer(latitude, longitude)
        } else {
            null
        }
        val weather = localWeather ?: serverWeather(server)
        WeatherSnapshot(weather = weather?.first, temperature = weather?.second)
    }

    private fun serverWeather(server: ServerSync.ServerEnvInfo?): Pair<String?, Double?>? {
        // Returns null when the server sent neither field, so the ?: chains in the callers move
        // on; weather text is normalized the same way as local results.
        if (server == null || (server.weather == null && server.temperature == null)) {
            return null
        }
        return mapWeatherText(server.weather) to server.temperature
    }

    private suspend fun fetchViaServer(lat: Double?, lng: Double?): ServerSync.ServerEnvInfo? {
        // Without coordinates or a configured server, no request is made and the result is null.
        if (lat == null || lng == null || !ServerSync.isConfigured()) return null
        return try {
            ServerSync.fetchEnvInfo(lat, lng)
        } catch (e: Exception) {
            // 服务端代理失败是软失败：丢掉环境信息即可，不中断主流程。
            Log.w(TAG, "server env proxy failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Age window example: a fix 3 s in the future (age -3000) is accepted, one 6 s in the future
     * is rejected, and one 11 minutes old exceeds the 10-minute limit and is rejected.
     */
    private fun recentLocation(): AMapLocation? {
        val location = LocationTrackingService.currentLocation.value ?: return null
        val age = AppClock.now() - location.time
        return location.takeIf {
            age in -LOCATION_TIME_SKEW_TOLERANCE_MS..LAST_LOCATION_MAX_AGE_MS
        }
    }

    /** 短超时单点定位：在主线程启动 AMap 客户端，最多等 8 秒，结束后释放客户端。 */
    private fun oneShotLocation(context: Context): AMapLocation? {
        // The latch is released once by the listener or by a start failure; result is set on the
        // main thread and read here after await.
        val latch = CountDownLatch(1)
        var result: AMapLocation? = null
        val main = Handler(Looper.getMainLooper())
        var client: AMapLocationClient? = null
        try {
            // The AMap client is created and started on the main thread via post, while this
            // thread waits on the latch.
            main.post {
                try {
                    val c = AMapLocationClient(context.applicationContext)
                    c.setLocationOption(
                        AMapLocationClientOption().apply {
                            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                            isOnceLocation = true
                            isNeedAddress = true
                            isLocationCacheEnable = false
                            httpTimeOut = 5_000
                        },
                    )
                    c.setLocationListener { loc ->
                        if (loc != null && loc.errorCode == 0) result = loc
                        latch.countDown()
                    }
                    c.startLocation()
                    client = c
                } catch (e: Exception) {
                    Log.w(TAG, "one-shot location start failed: ${e.message}")
                    latch.countDown()
                }
            }
            // Returns after the first callback or after 8 seconds; on timeout, result is still
            // null and null is returned.
            latch.await(8, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.w(TAG, "one-shot location interrupted")
        } finally {
            // Cleanup is posted to the same main-thread queue after the start runnable, so it runs
            // after client is assigned; client is null if starting failed, and any error while
            // stopping is ignored.
            main.post {
                try {
                    client?.stopLocation()
                    client?.onDestroy()
                } catch (_: Throwable) {
                }
            }
        }
        return result
    }

    // =====================================================================
    // 逆地理
    // =====================================================================

    private fun reverseGeocode(key: String, signSecret: String?, lat: Double, lng: Double): Geo {
        // The location parameter is "lng,lat" with six decimals; Locale.US forces a dot as the
        // decimal separator.
        val location = String.format(Locale.US, "%.6f,%.6f", lng, lat)
        val url = amapUrl(
            REGEO_URL,
            mapOf("location" to location, "extensions" to "base"),
            key,
            signSecret,
        )
        // A failed request yields an empty Geo, which fetch treats as "no city or adcode" and
        // answers by asking the server.
        val body = get(url, "regeo") ?: return Geo()
        return try {
            val root = JSONObject(body)
            // Any status other than "1" is logged and treated as failure.
            if (root.optString("status") != "1") {
                logApiFailure("regeo", root)
                return Geo()
            }
            val regeocode = root.optJSONObject("regeocode")
            val component = regeocode?.optJSONObject("addressComponent")
            // A missing, blank or non-string city falls back to the province, then the district.
            val city = component?.let { comp ->
                stringValue(comp, "city") ?: stringValue(comp, "province") ?: stringValue(comp, "district")
            }
            val address = regeocode?.let { composeAddress(it, component) }
            val adcode = component?.let { stringValue(it, "adcode") }
            Geo(city = city, adcode = adcode, address = address)
        } catch (e: Exception) {
            Log.w(TAG, "regeo parse failed: ${e.message}")
            Geo()
        }
    }

    /** 优先用 formatted_address；无则拼 省+市+区+乡 + 门牌。 */
    private fun composeAddress(regeocode: JSONObject, component: JSONObject?): String? {
        // formatted_address 不一定是字符串，用 stringValue 安全取
        stringValue(regeocode, "formatted_address")?.let { return it }
        component ?: return null
        val builder = StringBuilder()
        // A part is skipped when the builder already ends with it; for example, province and city
        // both "上海市" are appended once.
        for (field in listOf("province", "city", "district", "township")) {
            val v = stringValue(component, field)
            if (v != null && !builder.endsWith(v)) builder.append(v)
        }
        val street = component.optJSONObject("streetNumber")?.let { s ->
            val road = stringValue(s, "street")
            val number = stringValue(s, "number")
            // A house number is attached only together with a street name; a number alone is
            // dropped.
            if (road != null) road + number.orEmpty() else null
        }
        if (street != null) builder.append(street)
        // Returns null instead of an empty string when no part was found.
        return builder.toString().takeIf { it.isNotBlank() }
    }

    // =====================================================================
    // 天气
    // =====================================================================

    private fun fetchWeather(key: String, signSecret: String?, adcode: String): Pair<String?, Double?>? {
        val url = amapUrl(
            WEATHER_URL,
            mapOf("city" to adcode, "extensions" to "base"),
            key,
            signSecret,
        )
        val body = get(url, "weather") ?: return null
        return try {
            val root = JSONObject(body)
            if (root.optString("status") != "1") {
                logApiFailure("weather", root)
                return null
            }
            // Only the first entry of lives is used.
            val lives = root.optJSONArray("lives") ?: return null
            val live = lives.optJSONObject(0) ?: return null
            val weather = mapWeatherText(live.optString("weather"))
            // Example: "23" parses to 23.0; non-numeric text gives a null temperature.
            val temperature = live.optString("temperature").toDoubleOrNull()?.let { round1(it) }
            // Returns null when both values are missing, so callers fall through to the server
            // proxy.
            if (weather == null && temperature == null) null else weather to temperature
        } catch (e: Exception) {
            Log.w(TAG, "weather parse failed: ${e.message}")
            null
        }
    }

    // =====================================================================
    // 工具
    // =====================================================================

    /** 按名取字符串字段。org.json 字段类型可变时只接受真正的字符串。 */
    private fun stringValue(obj: JSONObject, name: String): String? {
        // Arrays, numbers and other non-string values are rejected; whitespace-only strings become
        // null.
        val value = obj.opt(name) as? String ?: return null
        val trimmed = value.trim()
        return trimmed.takeIf { it.isNotEmpty() }
    }

    /** 地点为空、是“未知地点”或只是坐标文本时，需要补城市。 */
    private fun needsCity(location: String): Boolean {
        val trimmed = location.trim()
        // parseLatLngText returning non-null means the text is only a coordinate string.
        return trimmed.isEmpty() || trimmed == "未知地点" || parseLatLngText(trimmed) != null
    }

    /** 高德 Web 服务 URL：params + key，可选 sig。 */
    private fun amapUrl(base: String, params: Map<String, String>, key: String, signSecret: String?): String {
        // The caller's parameters come first and key last in the query; the signature sorts them
        // separately.
        val allParams = LinkedHashMap<String, String>().apply {
            putAll(params)
            put("key", key)
        }
        val query = allParams.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        // A missing or blank secret means the URL carries no sig parameter.
        val sig = signSecret?.takeIf { it.isNotBlank() }?.let { signature(allParams, it) }
        return buildString {
            append(base).append("?").append(query)
            if (sig != null) append("&sig=").append(sig)
        }
    }

    private fun signature(params: Map<String, String>, secret: String): String {
        // Sorts by key and joins unencoded key=value pairs with &. For example, extensions, key
        // and location come out in that order. The secret is appended, and the MD5 is taken over
        // the UTF-8 bytes.
        val sorted = params.entries.sortedBy { it.key }.joinToString("&") { "${it.key}=${it.value}" }
        val digest = MessageDigest.getInstance("MD5").digest((sorted + secret).toByteArray(Charsets.UTF_8))
        // "and 0xff" turns a signed byte into 0..255, so -1 prints as "ff"; the result is
        // lowercase hex.
        return digest.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** HTTP GET，失败/非 2xx 返回 null，绝不抛异常。 */
    private fun get(url: String, what: String): String? {
        return try {
            // use closes the response on every path, including the early return.
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "$what HTTP ${resp.code}")
                    // This returns from get itself, not only from the lambda; use still closes the
                    // response first.
                    return null
                }
                // A missing body yields null, as a failure does.
                resp.body?.string()
            }
        } catch (e: Exception) {
            Log.w(TAG, "$what request failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun logApiFailure(what: String, root: JSONObject) {
        Log.w(TAG, "$what failed: info=${root.optString("info")} code=${root.optString("infocode")}")
    }

    /**
     * Example: 23.46 becomes 234.6, which rounds to 235, giving 23.5.
     */
    private fun round1(v: Double): Double = (v * 10).roundToInt() / 10.0

    /** 归一化到 雪/雨/雾/风/阴天/多云/晴朗。 */
    private fun mapWeatherText(text: String?): String? {
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return null
        // The first match wins, so the order matters. "雨夹雪" contains 雪 and maps to 雪, "阵雨" maps to
        // 雨, and text matching no rule gives null.
        return when {
            t.contains("雪") -> "雪"
            t.contains("雨") -> "雨"
            t.contains("雾") || t.contains("霾") -> "雾"
            t.contains("风") || t.contains("沙") || t.contains("尘") -> "风"
            t.contains("阴") -> "阴天"
            t.contains("云") -> "多云"
            t.contains("晴") -> "晴朗"
            else -> null
        }
    }
}
