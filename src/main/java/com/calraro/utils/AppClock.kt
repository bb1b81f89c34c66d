package com.calraro.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * 应用内时间基准：需要"现在是几点"语义的地方统一用这里的 [now] / [today]，不直接读 [System.currentTimeMillis]
 * 或 [LocalDate.now]。
 *
 * ## 设计原则
 * 1. **从不改动系统钟**；只算一个"正确时间 − 系统钟"的偏移量，
 *    [now] 在系统钟基础上加这个偏移量。
 * 2. **偏移来源**：
 *    - NTP（[onNtp]）：校准后在 [NTP_TRUST_WINDOW_MS] 内不被 HTTP 结果覆盖。
 *    - HTTP 响应头 Date（[onHttpDate]）：按 rtt/2 补偿，秒级精度。
 * 3. **本地钟跳变补偿**：用「偏移量 + [SystemClock.elapsedRealtime] 单调钟」组合，设备钟被改动超过
 *    [CLOCK_JUMP_THRESHOLD_MS] 时按跳变量补偿偏移量。
 * 4. **开机一致性校验**：`elapsedRealtime` 是自开机起的毫秒数，重启后清零。启动时用 Global.BOOT_COUNT
 *    判断是否跨过重启；两端 BOOT_COUNT 不全可用时改用 elapsedRealtime 单调性判断。跨过重启则丢弃缓存偏移。
 */
object AppClock {

    private const val TAG = "FootprintClock"
    private const val PREFS_NAME = "app_clock"
    private const val KEY_OFFSET_MS = "offset_ms"
    private const val KEY_SOURCE = "source"
    private const val KEY_DEVICE_AT = "device_at_sync_ms"
    private const val KEY_ELAPSED_AT = "elapsed_at_sync_ms"
    private const val KEY_BOOT_COUNT = "boot_count"

    const val SOURCE_DEVICE = "device"
    const val SOURCE_NTP = "ntp"
    const val SOURCE_SERVER = "server"

    /** 设备钟与单调钟的换算若差值超过此值，视为系统时间被改过，按差值补偿偏移量。 */
    private const val CLOCK_JUMP_THRESHOLD_MS = 5_000L

    /** 时间戳自检边界：< 2020-01-01 或 > 2100-01-01 算不可信。 */
    private const val MIN_VALID_EPOCH_MS = 1_577_836_800_000L
    private const val MAX_VALID_EPOCH_MS = 4_102_444_800_000L

    /** NTP 校准可信窗口：NTP 校准后在此窗口内不接受 HTTP Date 结果覆盖。 */
    private const val NTP_TRUST_WINDOW_MS = 30L * 60 * 1000

    /** 已是 NTP 源时忽略小于此量级的偏移变化（只刷新锚点）。 */
    private const val NTP_NOISE_FLOOR_MS = 200L

    /** 已是 server 源时忽略小于此量级的偏移变化：HTTP Date 头只有秒级精度。 */
    private const val SERVER_NOISE_FLOOR_MS = 1_500L

    @Volatile private var offsetMs: Long = 0L
    @Volatile private var source: String = SOURCE_DEVICE
    @Volatile private var deviceAtSyncMs = 0L
    @Volatile private var elapsedAtSyncMs = 0L
    /** NTP 校准后记录单调钟时刻，用于 [NTP_TRUST_WINDOW_MS] 判定；0 = 未走过 NTP。 */
    @Volatile private var ntpUpdatedElapsedMs = 0L
    @Volatile private var lastPointTsMs = 0L
    /** 本次启动读到的 BOOT_COUNT；读不到时为 0。 */
    @Volatile private var bootCount = 0

    private var prefs: SharedPreferences? = null

    /** 读持久化偏移、读本期开机次数、校验偏移是否仍可信（含跨重启检测），再决定是否复用。 */
    fun init(context: Context) {
        // Only the first call takes effect. Until it runs, prefs is null, so persist() writes
        // nothing and now() uses any offset set in memory.
        if (prefs != null) return
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p

        val savedOffset = p.getLong(KEY_OFFSET_MS, 0L)
        val savedDeviceAt = p.getLong(KEY_DEVICE_AT, 0L)
        val savedElapsedAt = p.getLong(KEY_ELAPSED_AT, 0L)
        val savedBootCount = p.getInt(KEY_BOOT_COUNT, 0)
        bootCount = readBootCount(context)

        // 跨重启判定：两端 BOOT_COUNT 都可用时直接比较；
        // 否则要求缓存的 elapsedRealtime 有效且不大于当前值（重启后单调钟从零累计）。
        val sameBoot = when {
            // If the counts differ, the device restarted since the last save. The saved
            // elapsedRealtime anchors then belong to another boot.
            bootCount > 0 && savedBootCount > 0 -> savedBootCount == bootCount
            savedElapsedAt > 0L -> SystemClock.elapsedRealtime() >= savedElapsedAt
            else -> false
        }

        // 只有 NTP / HTTP 来源且偏移合法的缓存才复用；device 源 / 异常值全部清零。
        val savedSource = p.getString(KEY_SOURCE, SOURCE_DEVICE) ?: SOURCE_DEVICE
        val trusted = savedSource == SOURCE_NTP || savedSource == SOURCE_SERVER
        val keepOffset = sameBoot && trusted && isOffsetSane(savedOffset)
        if (keepOffset) {
            offsetMs = savedOffset
            source = savedSource
            deviceAtSyncMs = savedDeviceAt
            elapsedAtSyncMs = savedElapsedAt
        } else {
            offsetMs = 0L; source = SOURCE_DEVICE
            deviceAtSyncMs = 0L; elapsedAtSyncMs = 0L
        }
        // 用本期 bootCount 覆盖一次持久化（无论丢没丢缓存都要刷新，下次启动重新走 sameBoot 判定）
        persist()
        // This counter is kept only in memory. After init, point timestamps restart from now().
        lastPointTsMs = 0L
        Log.i(
            TAG,
            "时间基准初始化 source=$source offset=${offsetMs}ms synced=${isSynced()} " +
                "sameBoot=$sameBoot boot=$bootCount(saved=$savedBootCount)",
        )
    }

    /** 读 [Settings.Global.BOOT_COUNT]，用于判断是否跨过重启；读取失败时返回 0。 */
    private fun readBootCount(context: Context): Int = try {
        Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.BOOT_COUNT, 0)
    } catch (e: Exception) {
        Log.w(TAG, "读取 BOOT_COUNT 失败: ${e.message}"); 0
    }

    /** 校正后的当前时间（毫秒）= `System.currentTimeMillis() + offsetMs`，先做设备钟跳变补偿。 */
    fun now(): Long {
        compensateDeviceClockJump()
        // For example, a system clock of 1_700_000_000_000 with offset +2_500 gives
        // 1_700_000_002_500.
        return System.currentTimeMillis() + offsetMs
    }

    /** 按校正后的时间取今天（时区取系统默认）。 */
    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate()

    // ─── 状态给 UI 看 ──────────────────────────────────────────────────────

    /** 当前偏移量（ms）；= 校准时间 − 系统钟 */
    @Suppress("MemberVisibilityCanBePrivate")
    fun currentOffsetMs(): Long = offsetMs

    /** 当前来源：[SOURCE_DEVICE] / [SOURCE_NTP] / [SOURCE_SERVER] */
    fun sourceLabel(): String = source

    /** 是否走过自动校准（含 NTP 与 HTTP）。device 源 / 锚点失效 / 异常偏移值 → false。 */
    fun isSynced(): Boolean = when (source) {
        // Any other source, device included, never counts as synced, whatever the offset holds.
        SOURCE_NTP, SOURCE_SERVER -> {
            // 锚点有效、单调钟未回退、偏移落在合法墙上时间窗内。
            deviceAtSyncMs > 0L && elapsedAtSyncMs > 0L &&
                SystemClock.elapsedRealtime() >= elapsedAtSyncMs && isOffsetSane(offsetMs)
        }
        else -> false
    }

    // ─── NTP / HTTP 通道：校时 ──────────────────────────────────────

    /**
     * NTP 拿到偏移后调。
     *  - 偏移导出的墙上时间不合法时丢弃
     *  - 已是 NTP 源且新偏移与现值之差 < [NTP_NOISE_FLOOR_MS] → 仅刷新锚点并持久化，不动偏移量
     *  - 否则覆盖偏移量并记录锚点
     */
    fun onNtp(offsetMs: Long, rttMs: Long, server: String) {
        // Both clocks are read together so the anchor pair describes the same instant.
        val deviceNow = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        if (!isSaneWallClock(deviceNow + offsetMs)) {
            Log.w(TAG, "忽略异常的 NTP 授时：offset=${offsetMs}ms（$server）")
            return
        }
        // 记录上次 NTP 校准时刻，供 HTTP 通道判断可信窗口。
        ntpUpdatedElapsedMs = nowElapsed
        // Here the offsetMs parameter shadows the field, so the stored value must be read as
        // AppClock.offsetMs. The trust-window time above is refreshed even when this branch keeps
        // the old offset.
        if (source == SOURCE_NTP && abs(offsetMs - AppClock.offsetMs) < NTP_NOISE_FLOOR_MS) {
            // 小偏移：只刷新锚点（与跳变检测同锁，避免其读到半新半旧的锚点）
            synchronized(this) {
                deviceAtSyncMs = deviceNow; elapsedAtSyncMs = nowElapsed
                persist()
            }
            return
        }
        apply(offsetMs, SOURCE_NTP, deviceNow, nowElapsed)
        Log.i(TAG, "NTP 校时成功（$server，rtt=${rttMs}ms）")
    }

    /**
     * HTTP 通道：响应头 `Date` + rtt/2 补偿。
     *  - 仍在 [NTP_TRUST_WINDOW_MS] 内时不覆盖 NTP 结果。
     *  - 已是 server 源时过滤小于 [SERVER_NOISE_FLOOR_MS] 的偏移变化。
     */
    fun onHttpDate(serverMillis: Long, rttMs: Long) {
        // Only the raw server time is range-checked. The derived offset is not.
        if (!isSaneWallClock(serverMillis)) return  // 拦 timestamp=0 等异常值
        val deviceNow = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        // rtt 截断到 0..30s 后取一半作为单程补偿
        val compensate = rttMs.coerceIn(0, 30_000L) / 2
        // For example, server 1_700_000_000_000 plus 200, on device 1_699_999_999_000, gives
        // offset +1_200.
        val offset = serverMillis + compensate - deviceNow
        // NTP 可信窗口内不让 HTTP 覆盖；单调钟回退或已超窗则允许接手
        val ntpTrusted = ntpUpdatedElapsedMs > 0L &&
            nowElapsed >= ntpUpdatedElapsedMs &&
            nowElapsed - ntpUpdatedElapsedMs < NTP_TRUST_WINDOW_MS
        // The reading is dropped, not queued. It will not be applied once the window expires.
        if (ntpTrusted) return
        if (source == SOURCE_SERVER && abs(offset - offsetMs) < SERVER_NOISE_FLOOR_MS) return
        apply(offset, SOURCE_SERVER, deviceNow, nowElapsed)
    }

    // ─── 点时间戳：保证严格单调递增 ───────────

    /**
     * 返回下一个点的时间戳：
     *  - 默认 = [now]；若不大于 [lastPointTsMs]，取 [lastPointTsMs] + 1ms 保单调
     */
    @Synchronized
    fun nextPointTimestamp(): Long {
        val cur = now()
        // Output strictly increases even if now() moves backwards. For example, last 1_000 and cur
        // 990 return 1_001.
        lastPointTsMs = if (cur > lastPointTsMs) cur else lastPointTsMs + 1
        return lastPointTsMs
    }

    // ─── 内部 ────────────────────────────────────────────────────────────

    /** 监测设备钟相对单调钟的跳变并补偿偏移量；单调钟回退（跨过重启）时重置为 [SOURCE_DEVICE]。 */
    @Synchronized
    private fun compensateDeviceClockJump() {
        // Without anchors the offset is 0 and now() simply follows the system clock, so there is
        // nothing to compensate.
        if (deviceAtSyncMs <= 0L || elapsedAtSyncMs <= 0L) return
        val nowElapsed = SystemClock.elapsedRealtime()
        // elapsedRealtime 低于锚点说明已跨过重启，锚点失效，直接回退到设备钟。
        if (nowElapsed < elapsedAtSyncMs) {
            offsetMs = 0L; source = SOURCE_DEVICE
            deviceAtSyncMs = 0L; elapsedAtSyncMs = 0L
            persist()
            return
        }
        // 按锚点推算的设备钟与实际设备钟之差即跳变量。
        val expectedDeviceNow = deviceAtSyncMs + (nowElapsed - elapsedAtSyncMs)
        // For example, anchors device 1_000_000 and elapsed 50_000, now elapsed 60_000, give
        // expected 1_010_000. An actual 1_070_000 means jump 60_000, and the offset drops by
        // 60_000.
        val jump = System.currentTimeMillis() - expectedDeviceNow
        // Smaller differences leave the anchors untouched. Slow drift therefore builds up and is
        // compensated in full once it crosses the threshold.
        if (abs(jump) < CLOCK_JUMP_THRESHOLD_MS) return
        // 设备钟被前拨 jump 就把 offset 后拨 jump，保持 now() 连续
        offsetMs -= jump
        // 刷新锚点为当前状态，免每次 now() 都进这段
        deviceAtSyncMs = System.currentTimeMillis()
        elapsedAtSyncMs = nowElapsed
        persist()
        Log.w(TAG, "检测到设备时钟跳变 ${jump}ms，已补偿为 offset=${offsetMs}ms")
    }

    /**
     * 应用新偏移量并持久化。
     * [deviceNow] / [elapsedNow] 由调用方一次读好，作为同一组锚点。
     */
    @Synchronized
    private fun apply(newOffset: Long, newSource: String, deviceNow: Long, elapsedNow: Long) {
        offsetMs = newOffset
        source = newSource
        deviceAtSyncMs = deviceNow
        elapsedAtSyncMs = elapsedNow
        persist()
        Log.i(TAG, "时间基准校正 ${newOffset}ms（来源=$newSource）")
    }

    /**
     * SharedPreferences.apply() writes asynchronously. A process killed right after may keep the
     * previous values.
     */
    private fun persist() {
        // offsetMs / source / deviceAtSyncMs / elapsedAtSyncMs / bootCount 成组写入，一次 apply。
        prefs?.edit()
            ?.putLong(KEY_OFFSET_MS, offsetMs)
            ?.putString(KEY_SOURCE, source)
            ?.putLong(KEY_DEVICE_AT, deviceAtSyncMs)
            ?.putLong(KEY_ELAPSED_AT, elapsedAtSyncMs)
            ?.putInt(KEY_BOOT_COUNT, bootCount)
            ?.apply()
    }

    /** 结合当前系统墙钟判断偏移是否能导出合法墙上时间。 */
    private fun isOffsetSane(off: Long): Boolean = isSaneWallClock(System.currentTimeMillis() + off)

    /**
     * Both bounds are inclusive.
     */
    private fun isSaneWallClock(ts: Long): Boolean = ts in MIN_VALID_EPOCH_MS..MAX_VALID_EPOCH_MS
}
