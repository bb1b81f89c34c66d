/*
 * Runs the foreground trip recorder. A start intent first waits for a time base, then opens a
 * session keyed by the corrected current time and creates its footprint entry under flushMutex.
 * Each location callback checks the session and reports a quality event; an accepted fix then
 * updates the distance, path flows and pending batch, which is flushed to the repository and
 * uploaded, and it also triggers enrichment and periodic weather sampling. Stopping hands the
 * remaining points to finalizeTrackingStop, while tracking_prefs mirror the session so a sticky
 * restart can restore it.
 */
package com.calraro.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.calraro.FootprintApplication
import com.calraro.TrackingServiceApi
import com.calraro.data.model.FootprintEntry
import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.requestTrackPointUpload
import com.calraro.data.repository.FootprintRepository
import com.calraro.utils.AppClock
import com.calraro.utils.EnvInfoFetcher
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 行程记录前台服务：等待授时后开一个会话（足迹条目 + 轨迹点），按批写点、上报定位质量、采样天气；
 * 停止时交给 [finalizeTrackingStop] 收尾。状态经伴生对象的 Flow 发布给界面与地图。
 *
 * Intents: [ACTION_START], [ACTION_PAUSE], [ACTION_RESUME], [ACTION_STOP]; a null intent (sticky restart
 * after process death) resumes the recording kept in `tracking_prefs`.
 */
class LocationTrackingService : Service() {

    companion object {
        const val ACTION_START = "com.calraro.action.START"
        const val ACTION_PAUSE = "com.calraro.action.PAUSE"
        const val ACTION_RESUME = "com.calraro.action.RESUME"
        const val ACTION_STOP = "com.calraro.action.STOP"

        /** 等待授时的上限；超时则不开始记录并停止服务。 */
        const val TIME_BASE_WAIT_TIMEOUT_MS = 15_000L

        private const val TAG = "FootprintLoc"
        private const val PREFS_NAME = "tracking_prefs"
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 1001
        /**
         * Requested location interval; the same value is recorded in every quality event as
         * intervalMs.
         */
        private const val LOCATION_INTERVAL_MS = 2_000L
        /** 精度差于此值（米）的定位不入轨迹。 */
        private const val MAX_ACCURACY_M = 50f
        /** 点批满 N 个或距上次写库超过 FLUSH_INTERVAL_MS 时写库（质量事件同样按 N 条一批上报）。 */
        private const val FLUSH_BATCH_SIZE = 10
        /**
         * Measured against elapsedRealtime, so AppClock corrections cannot trigger or delay a
         * time-based flush.
         */
        private const val FLUSH_INTERVAL_MS = 30_000L
        /**
         * Ten minutes, compared against AppClock.now() in onLocation.
         */
        private const val WEATHER_INTERVAL_MS = 10 * 60 * 1000L

        /**
         * Internal and mutable so other code in the module can set it; observers use the read-only
         * isTracking.
         */
        internal val _sharedIsTracking = MutableStateFlow(false)
        val isTracking: StateFlow<Boolean> = _sharedIsTracking.asStateFlow()
        private val _isPaused = MutableStateFlow(false)
        val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()
        /** 最近一次定位（含暂停时的定位）。 */
        private val _currentLocation = MutableStateFlow<AMapLocation?>(null)
        val currentLocation: StateFlow<AMapLocation?> = _currentLocation.asStateFlow()
        /** 最近一个入轨迹的点（记录中的展示坐标）。 */
        private val _displayLocation = MutableStateFlow<AMapLocation?>(null)
        val displayLocation: StateFlow<AMapLocation?> = _displayLocation.asStateFlow()
        private val _trackingPath = MutableStateFlow<List<AMapLocation>>(emptyList())
        val trackingPath: StateFlow<List<AMapLocation>> = _trackingPath.asStateFlow()

        /** 当前会话键（= 足迹的 happenedAt），0 = 无会话。 */
        @Volatile
        internal var _sessionStartTime = 0L
        /**
         * Async tasks capture this key and compare it again after suspending; that comparison is
         * how work from an ended or replaced session is dropped.
         */
        val sessionStartTime: Long get() = _sessionStartTime
        /** 正在收尾的会话键，0 = 无。 */
        internal val _sharedClosingSession = AtomicLong(0L)
        /**
         * stopTracking sets this before finalizing; while it is non-zero and not tracking,
         * ACTION_STOP does nothing and leaves stopping the service to the finalization.
         */
        val closingSession: Long get() = _sharedClosingSession.get()
        /**
         * Holds the latest stop result; the status channel sends its value and watches whether it
         * is non-null.
         */
        internal val _lastStopResult = MutableStateFlow<TrackingStopResult?>(null)
        /** 新会话建好的足迹条目 id，0 = 未建；变化时记录状态重新推送。 */
        internal val _sharedActiveEntryId = MutableStateFlow(0L)

        /**
         * ACTION_STOP cancels it during the wait; onDestroy only clears the reference.
         */
        @Volatile
        internal var timeBaseWaitJob: Job? = null

        /**
         * Set in onCreate and cleared in onDestroy; companion calls such as
         * refreshPathFromDatabase reach the running service through it.
         */
        @Volatile
        private var instance: LocationTrackingService? = null

        fun isServiceAlive(): Boolean = instance != null

        /** 授时完成后开一个新会话。 */
        internal fun startTracking(service: LocationTrackingService) = service.beginSession()

        /** 数据恢复后从数据库重载记录中会话的路径（服务不在时什么也不做）。 */
        suspend fun refreshPathFromDatabase() {
            instance?.refreshPathFromDatabase()
        }
    }

    internal val repository: FootprintRepository
        get() = (application as FootprintApplication).repository
    /**
     * Held while the entry is created and during each batch flush; the pending batch is taken
     * inside the lock, so two flushes cannot write the same points.
     */
    internal val flushMutex = Mutex()
    /** 与 [EnvInfoFetcher.enrichFootprint] 共用：天气采样与环境补全对足迹条目的读改写互不覆盖。 */
    internal val weatherWriteMutex = EnvInfoFetcher.entryWriteMutex
    /**
     * Created once and reused across sessions until resetSessionStateAfterStop or onDestroy
     * destroys it.
     */
    internal var locationClient: AMapLocationClient? = null
    /**
     * Stays 0 until createEntry returns; onLocation skips enrichment and weather sampling while it
     * is 0.
     */
    @Volatile
    internal var activeEntryId = 0L
    @Volatile
    internal var activeEntry: FootprintEntry? = null
    /** 正在采样天气的会话键，0 = 无；同一时刻只跑一轮采样。 */
    internal val weatherSamplingSession = AtomicLong(0L)
    /**
     * Reset to false by every waitForTimeBase and set to true by both stop paths.
     */
    @Volatile
    internal var stopRequested = false
    /** 本次停止由车机休眠触发：收尾后保留服务。 */
    @Volatile
    internal var sleepStopping = false

    /**
     * The main dispatcher keeps the session fields below on one thread; SupervisorJob with the
     * handler logs a failed task without cancelling its siblings.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main +
            CoroutineExceptionHandler { _, e -> Log.e(TAG, "tracking task failed: ${e.message}", e) }
    )
    private lateinit var prefs: SharedPreferences
    /**
     * Blocks a second start or restart while the time-base wait runs; cleared through
     * clearWaitingForTimeBase.
     */
    private var waitingForTimeBase = false

    // 会话内状态，只在主线程读写（定位回调与 scope 都在主线程）
    private val pendingPoints = ArrayList<AMapLocation>()
    /**
     * Buffered until FLUSH_BATCH_SIZE events and then sent as one report; stopTracking sends
     * whatever remains.
     */
    private val qualityEvents = ArrayList<ServerSync.LocationQualityEvent>()
    private var lastPoint: AMapLocation? = null
    /**
     * Sum in meters between consecutive accepted fixes; RESUME clears lastPoint, so the gap across
     * a pause adds nothing.
     */
    private var totalDistanceM = 0f
    /**
     * resetSessionState sets this to the session's start, so the first time-based flush comes 30 s
     * in, not on the first fix.
     */
    private var lastFlushElapsedMs = 0L
    private var enrichRequested = false
    /**
     * Starting at 0 makes the first accepted fix that has an entry eligible for a weather sample.
     */
    private var lastWeatherSampleAt = 0L
    private var temperatureSum = 0.0
    private var temperatureCount = 0

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 车机休眠：停止并保存本次记录，服务保留
            if (_sharedIsTracking.value) {
                // Marks the stop as sleep-triggered so finalization can keep the service running;
                // screen-off while not tracking does nothing.
                sleepStopping = true
                stopTracking()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            TrackingServiceApi.notificationChannel(CHANNEL_ID, "行程记录", NotificationManager.IMPORTANCE_LOW)
        )
        // Not exported, yet system broadcasts such as screen off still arrive; onDestroy
        // unregisters it.
        TrackingServiceApi.registerReceiver(
            this, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Ignored while tracking or already waiting, so repeated start requests never open a
            // second session.
            ACTION_START -> if (!_sharedIsTracking.value && !waitingForTimeBase) waitForTimeBase(startId, false)
            ACTION_PAUSE -> if (_sharedIsTracking.value) {
                // The flush writes fixes taken before the pause; fixes taken while paused are only
                // reported as rejected quality events.
                _isPaused.value = true
                flushPending()
                showForeground("已暂停")
            }
            ACTION_RESUME -> if (_sharedIsTracking.value) {
                _isPaused.value = false
                // 暂停期间走过的距离不计入
                lastPoint = null
                showForeground("记录中")
            }
            // Three cases. While tracking, the session is stopped. When not tracking and no
            // session is closing, the service is waiting or in sleep keep-alive and is stopped at
            // once. When a finalization is running, this branch does nothing.
            ACTION_STOP -> if (_sharedIsTracking.value) stopTracking() else if (_sharedClosingSession.get() == 0L) {
                // 还在等待授时（或休眠保活中）：取消等待，直接停止服务；收尾中则由收尾停止服务
                stopRequested = true
                timeBaseWaitJob?.cancel()
                timeBaseWaitJob = null
                clearWaitingForTimeBase()
                runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
                // stopSelf(startId) only stops the service if no newer start request has arrived
                // since.
                stopSelf(startId)
            }
            // 进程被杀后系统重启服务（intent 为 null）：恢复 tracking_prefs 中的记录
            else -> when {
                // Null intent (sticky restart) or an unknown action: nothing happens while a
                // session or wait is active; the service resumes if prefs still say tracking, and
                // stops otherwise.
                _sharedIsTracking.value || waitingForTimeBase -> Unit
                prefs.getBoolean("is_tracking", false) -> waitForTimeBase(startId, true)
                else -> stopSelf(startId)
            }
        }
        // START_STICKY lets the system recreate the service after process death with a null
        // intent, which the else branch handles.
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        runCatching { unregisterReceiver(screenOffReceiver) }
        locationClient?.onDestroy()
        locationClient = null
        timeBaseWaitJob = null
        // Cancels every coroutine launched on scope, including any flush or weather task still
        // running.
        scope.cancel()
        super.onDestroy()
    }

    private fun waitForTimeBase(startId: Int, resumeExisting: Boolean) {
        stopRequested = false
        waitingForTimeBase = true
        // The notification goes up before waiting, because a service started with
        // startForegroundService must call startForeground promptly.
        showForeground("等待授时…")
        // resumeExisting is true only on the sticky-restart path, where prefs still hold a
        // session.
        scope.startWaitingForTimeBase(this, startId, resumeExisting)
    }

    internal fun clearWaitingForTimeBase() {
        waitingForTimeBase = false
    }

    private fun showForeground(text: String) {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("足迹")
            .setContentText(text)
            .setOngoing(true)
            .build()
        // Every call reuses NOTIFICATION_ID, so a text change updates the one ongoing
        // notification.
        TrackingServiceApi.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
    }

    /** 开新会话：会话键 = 校正后的当前时间；足迹条目在 flushMutex 下创建，停止收尾会等它建好。 */
    private fun beginSession() {
        // The key is taken before any suspension; the same value becomes the entry's happenedAt
        // and the sessionId of its points.
        val session = AppClock.now()
        resetSessionState()
        _sessionStartTime = session
        _sharedIsTracking.value = true
        // Prefs record the session with entry 0 immediately, so a restart before createEntry
        // returns can still find the entry by its session key.
        writePrefs(session, 0L)
        startLocationClient()
        showForeground("记录中")
        scope.launch {
            flushMutex.withLock {
                val entry = FootprintEntry(
                    title = "行程",
                    location = "",
                    happenedOn = AppClock.today(),
                    happenedAt = session
                )
                val id = repository.createEntry(entry)
                // If a stop or a new session changed the key during createEntry, the entry is not
                // attached here; the stop's lookup by session key finds it instead.
                if (_sessionStartTime != session) return@withLock
                activeEntryId = id
                activeEntry = entry.copy(id = id)
                writePrefs(session, id)
                _sharedActiveEntryId.value = id
                Log.i(TAG, "开始记录 session=$session entry=$id")
            }
        }
    }

    private fun writePrefs(session: Long, entryId: Long) {
        prefs.edit()
            .putBoolean("is_tracking", true)
            .putLong("session_start", session)
            .putLong("footprint_entry_id", entryId)
            .apply()
    }

    private fun startLocationClient() {
        val client = locationClient ?: AMapLocationClient(applicationContext).also { locationClient = it }
        client.setLocationOption(AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            interval = LOCATION_INTERVAL_MS
            isNeedAddress = true
        })
        client.setLocationListener { loc -> onLocation(loc) }
        client.startLocation()
    }

    private fun onLocation(loc: AMapLocation) {
        val session = _sessionStartTime
        // Fixes arriving while not tracking or without a session key are dropped with no quality
        // event.
        if (!_sharedIsTracking.value || session <= 0L) return
        if (loc.errorCode != 0) {
            // Error fixes are reported but never reach currentLocation or the path.
            reportQuality(loc, session, "error_${loc.errorCode}")
            return
        }
        // 点时间取校正后的时间，单调递增
        loc.time = AppClock.nextPointTimestamp()
        // Time is replaced before publishing, so every flow carries corrected timestamps; paused
        // and low-accuracy fixes still update currentLocation.
        _currentLocation.value = loc
        val rejected = when {
            _isPaused.value -> "paused"
            // Accuracy 50 m is accepted; 50.1 m is rejected.
            loc.accuracy > MAX_ACCURACY_M -> "low_accuracy"
            else -> null
        }
        reportQuality(loc, session, rejected)
        if (rejected != null) return

        // distanceTo returns meters; the first fix after a start or resume adds nothing because
        // lastPoint is null.
        lastPoint?.let { totalDistanceM += it.distanceTo(loc) }
        lastPoint = loc
        _displayLocation.value = loc
        // A new list is built each time so the StateFlow sees a changed value and emits; the path
        // grows by one entry per accepted fix.
        _trackingPath.value = _trackingPath.value + loc
        pendingPoints.add(loc)
        // Example: if the last flush was 31 s ago, even a single pending point is flushed;
        // otherwise the tenth point triggers the flush.
        if (pendingPoints.size >= FLUSH_BATCH_SIZE ||
            SystemClock.elapsedRealtime() - lastFlushElapsedMs >= FLUSH_INTERVAL_MS
        ) flushPending()

        // 首个有效点补全足迹的城市 / 海拔 / 天气
        if (!enrichRequested && activeEntryId > 0L) {
            // Set before the call so enrichment is requested at most once per session.
            enrichRequested = true
            EnvInfoFetcher.enrichFootprint(
                this, repository, activeEntryId, loc.latitude, loc.longitude, loc.altitude,
                expectedLocation = activeEntry?.location, expectedHappenedAt = session
            )
        }
        // compareAndSet from 0 claims the sampling slot for this session, so at most one sample
        // runs at a time; the slot stays taken until weatherSamplingSession is reset to 0.
        if (activeEntryId > 0L && AppClock.now() - lastWeatherSampleAt >= WEATHER_INTERVAL_MS &&
            weatherSamplingSession.compareAndSet(0L, session)
        ) {
            // includeWeather is false once the cached activeEntry already has a weather value.
            val includeWeather = activeEntry?.weather == null
            scope.launch { sampleWeather(session, loc, includeWeather) }
        }
    }

    private fun reportQuality(loc: AMapLocation, session: Long, rejectReason: String?) {
        qualityEvents.add(
            ServerSync.LocationQualityEvent(
                eventId = UUID.randomUUID().toString(),
                ts = loc.time,
                sessionId = session,
                provider = loc.provider.orEmpty(),
                accuracy = loc.accuracy,
                lat = loc.latitude,
                lon = loc.longitude,
                reason = rejectReason ?: "ok",
                speed = loc.speed,
                accepted = rejectReason == null,
                mode = if (_isPaused.value) "paused" else "tracking",
                intervalMs = LOCATION_INTERVAL_MS.toInt()
            )
        )
        // Every fix, accepted or rejected, counts toward the batch of 10 quality events.
        if (qualityEvents.size >= FLUSH_BATCH_SIZE) flushQuality()
    }

    private fun flushQuality() {
        if (qualityEvents.isEmpty()) return
        // toList copies the events before clear, so the report keeps them.
        ServerSync.reportLocationQuality(qualityEvents.toList())
        qualityEvents.clear()
    }

    /** 点批在 flushMutex 内取出，与停止收尾互不重复；写库后上传写入的点。 */
    private fun flushPending() {
        // Reset before the coroutine runs, so the 30 s timer restarts even if the write later
        // fails.
        lastFlushElapsedMs = SystemClock.elapsedRealtime()
        scope.launch {
            // The session is read when the coroutine runs, not when the flush was requested.
            val session = _sessionStartTime
            val saved = flushMutex.withLock {
                // An empty batch (already taken by another flush or by stop) or no session means
                // nothing is written or uploaded.
                if (pendingPoints.isEmpty() || session <= 0L) return@launch
                val batch = pendingPoints.toList()
                pendingPoints.clear()
                try {
                    repository.saveTrackPoints(batch, session)
                } catch (e: Exception) {
                    Log.e(TAG, "Flush failed: ${e.message}", e)
                    // On failure the batch goes back to the front, ahead of fixes added since, and
                    // is retried with the next flush.
                    pendingPoints.addAll(0, batch)
                    return@launch
                }
            }
            // The upload is requested outside the mutex with whatever saveTrackPoints returned.
            ServerSync.requestTrackPointUpload(saved)
        }
    }

    private fun stopTracking() {
        stopRequested = true
        val session = _sessionStartTime
        locationClient?.stopLocation()
        flushQuality()
        // Pending points are taken here on the main thread and handed to finalization, so any
        // later flush finds the list empty.
        val pending = pendingPoints.toList()
        pendingPoints.clear()
        // Uses the corrected clock, the same base as the session key.
        val durationMs = AppClock.now() - session
        // Arrival is the last accepted fix, or the latest fix of any kind when none was accepted.
        val arrival = _trackingPath.value.lastOrNull() ?: _currentLocation.value
        // Set before tracking turns false, so an ACTION_STOP handled afterwards sees a closing
        // session and leaves stopping the service to finalization.
        _sharedClosingSession.set(session)
        _sharedIsTracking.value = false
        _isPaused.value = false
        showForeground("正在保存…")
        scope.launch {
            // activeEntryId may still be 0 if createEntry has not returned; the save then finds
            // the entry by its session key.
            finalizeTrackingStop(
                this@LocationTrackingService, session, pending, durationMs, activeEntryId, totalDistanceM, arrival
            )
        }
    }

    /**
     * 把会话写成足迹：里程与到达点（到达点地址只填空白的地点），请求同步，返回停止结果。
     * 条目按 [stopEntryId] 找，找不到（如条目尚未建成）再按会话键找，仍没有则新建。
     */
    internal suspend fun saveTrackingSessionAsFootprint(
        durationMs: Long,
        sessionId: Long,
        stopEntryId: Long,
        totalDistanceM: Float,
        arrivalLocation: AMapLocation?
    ): TrackingStopResult {
        // Example: 2345 m gives 2.345 km.
        val distanceKm = totalDistanceM / 1000.0
        // When neither lookup finds an entry, a fresh one is built with the session key as
        // happenedAt.
        val entry = sessionEntry(stopEntryId, sessionId)
            ?: FootprintEntry(
                title = "行程",
                happenedOn = AppClock.today(),
                happenedAt = sessionId
            )
        // Arrival values replace the entry's coordinates only when present, a blank adCode keeps
        // the old adcode, and the address text only fills a blank location.
        val updated = entry.copy(
            distanceKm = distanceKm,
            latitude = arrivalLocation?.latitude ?: entry.latitude,
            longitude = arrivalLocation?.longitude ?: entry.longitude,
            altitude = arrivalLocation?.altitude ?: entry.altitude,
            adcode = arrivalLocation?.adCode?.takeIf { it.isNotBlank() } ?: entry.adcode,
            location = if (entry.location.isBlank() && arrivalLocation != null) arrivalLocation.toAddressString()
            else entry.location
        )
        val rowId = repository.saveEntry(updated)
        // A new entry (id 0) takes the row id returned by saveEntry.
        val saved = updated.copy(id = if (updated.id > 0L) updated.id else rowId)
        ServerSync.requestFootprintSync(listOf(saved))
        // Counts the points stored under the session key at this moment, read back after the save.
        val pointCount = repository.getTrackPointsBySession(sessionId).size
        Log.i(TAG, "会话已保存 session=$sessionId entry=${saved.id} points=$pointCount " +
            "distance=${"%.3f".format(distanceKm)}km duration=${durationMs}ms")
        return TrackingStopResult(sessionId, AppClock.now(), pointCount, distanceKm, true)
    }

    /** 会话的足迹条目：先按 [entryId] 找（须属于该会话），找不到再按会话键找。 */
    private suspend fun sessionEntry(entryId: Long, session: Long): FootprintEntry? =
        entryId.takeIf { it > 0L }?.let { repository.getEntryById(it) }?.takeIf { it.happenedAt == session }
            ?: repository.getEntryByHappenedAt(session)

    /** 停止后清空会话状态、路径与 tracking_prefs；保留最近定位 [currentLocation]。 */
    internal fun resetSessionStateAfterStop() {
        // Destroying the client ends location callbacks; the next start creates a new client.
        locationClient?.onDestroy()
        locationClient = null
        resetSessionState()
        _sessionStartTime = 0L
        _sharedIsTracking.value = false
        // Clearing every key makes MainActivity.activeEntryId() read 0 and leaves a sticky restart
        // nothing to resume.
        prefs.edit().clear().apply()
    }

    private fun resetSessionState() {
        pendingPoints.clear()
        lastPoint = null
        totalDistanceM = 0f
        lastFlushElapsedMs = SystemClock.elapsedRealtime()
        enrichRequested = false
        lastWeatherSampleAt = 0L
        temperatureSum = 0.0
        temperatureCount = 0
        activeEntryId = 0L
        activeEntry = null
        _isPaused.value = false
        _displayLocation.value = null
        _trackingPath.value = emptyList()
    }

    /** 休眠收尾后：服务留在前台，显示空闲通知，等待唤醒后的下一次开始。 */
    internal fun keepAliveForSleep() {
        sleepStopping = false
        showForeground("休眠中，等待唤醒")
    }

    /** 从 tracking_prefs 恢复会话键、足迹条目与记录状态。 */
    internal fun restoreTrackingStateFromPrefs() {
        val session = prefs.getLong("session_start", 0L)
        // With no tracking flag or no session key, only the not-tracking state is published and
        // nothing else changes.
        if (!prefs.getBoolean("is_tracking", false) || session <= 0L) {
            _sharedIsTracking.value = false
            return
        }
        resetSessionState()
        _sessionStartTime = session
        // This may be 0 if the process died before createEntry returned;
        // resumeRestoredSessionOrSegment then looks the entry up by session key.
        activeEntryId = prefs.getLong("footprint_entry_id", 0L)
        _sharedIsTracking.value = true
    }

    /**
     * 续上恢复的会话：找回足迹条目、从库里重载路径与里程，再开定位；条目已不存在则清理并停止服务。
     */
    internal fun resumeRestoredSessionOrSegment(startId: Int) {
        val session = _sessionStartTime
        scope.launch {
            val entry = sessionEntry(activeEntryId, session)
            // A stop or new session during the lookup changed the key, so this resume is
            // abandoned.
            if (session != _sessionStartTime) return@launch
            if (entry == null) {
                Log.w(TAG, "恢复的会话 $session 没有足迹条目，停止服务")
                resetSessionStateAfterStop()
                runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
                stopSelf(startId)
                return@launch
            }
            activeEntryId = entry.id
            activeEntry = entry
            writePrefs(session, entry.id)
            reloadPathFromDatabase()
            val path = _trackingPath.value
            // Distance is rebuilt from the reloaded path as the sum over consecutive pairs; for
            // example, three points 100 m apart give 200 m.
            totalDistanceM = path.zipWithNext { a, b -> a.distanceTo(b) }.sum()
            // The next fix is measured from the last stored point, so the gap while the process
            // was down is counted.
            lastPoint = path.lastOrNull()
            _displayLocation.value = lastPoint
            startLocationClient()
            showForeground("记录中")
            Log.i(TAG, "已恢复会话 session=$session points=${path.size}")
        }
    }

    /** 路径 = 本会话库中的点 + 尚未写库的点批。 */
    internal suspend fun reloadPathFromDatabase() {
        val session = _sessionStartTime
        if (session <= 0L) return
        // Stored points become AMapLocation objects so the path, distance and display all use one
        // type.
        val stored = repository.getTrackPointsBySession(session).map { p ->
            AMapLocation(LocationManager.GPS_PROVIDER).apply {
                latitude = p.latitude
                longitude = p.longitude
                time = p.timestamp
                speed = p.speed
                accuracy = p.accuracy
                altitude = p.altitude
                adCode = p.adcode
            }
        }
        // Pending points go after stored ones; the result is discarded if the session changed
        // while reading.
        if (session == _sessionStartTime) _trackingPath.value = stored + pendingPoints
    }

    /** 记一次天气采样（失败或没有温度也算），下一轮至少隔 [WEATHER_INTERVAL_MS]。 */
    internal fun markWeatherSampleAttempt(sessionId: Long) {
        // Only the current session moves the timer; a late result from an old session is ignored.
        if (sessionId == _sessionStartTime) lastWeatherSampleAt = AppClock.now()
    }

    /** 追加一个温度样本，返回本会话的平均温度（保留一位小数）。 */
    internal fun appendTemperatureSample(sessionId: Long, temperature: Double): Double {
        // A sample for another session leaves the sums untouched and returns the sample itself.
        if (sessionId != _sessionStartTime) return temperature
        lastWeatherSampleAt = AppClock.now()
        temperatureSum += temperature
        // Example: samples 20.0, 21.0 and 21.5 average 20.833…, which rounds to 20.8.
        temperatureCount++
        return Math.round(temperatureSum / temperatureCount * 10) / 10.0
    }
}
