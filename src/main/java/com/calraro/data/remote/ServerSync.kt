/*
 * Keeps a remote Footprint server in step with on-device data: track points, footprint snapshots,
 * deletions, logouts and location-quality events. Work that cannot be sent at once is kept in JSON
 * queue files under filesDir. All requests go through executeBody, which adds the bearer token,
 * passes the response Date header to AppClock and turns non-2xx replies into ApiException. init
 * must run first; it sets the shared context and preferences, then starts a background flush of
 * the pending queues. The coroutine mutex serialises the track-point upload, the quality flush and
 * the full-upload PUT, while the pendingLock monitor guards each read-modify-write of the
 * footprint, delete, logout and quality queue files. A 401 clears the stored token through
 * markSessionExpiredIfUnauthorized and leaves the queues on disk for the next login; other
 * failures either schedule a 60-second retry or wait for the next flush.
 */
package com.calraro.data.remote

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.calraro.FootprintApplication
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.local.withLatLngFallback
import com.calraro.data.model.BackupJson
import com.calraro.data.model.FootprintEntry
import com.calraro.data.repository.FootprintRepository
import com.calraro.utils.ApiKeyManager
import com.calraro.utils.AppClock
import com.calraro.utils.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Footprint 服务端同步：增量上传轨迹点 / 足迹、待补发队列（落盘）、全量上传与下载。
 */
object ServerSync {

    internal const val FULL_DOWNLOAD_FILE = "full_download.json"
    private const val FULL_UPLOAD_FILE = "full_upload.json"
    /**
     * Queue caps. When one is exceeded, the oldest entries are dropped through takeLast or
     * removeAt(0). Only dropped points and footprints are counted, through noteDropped.
     */
    private const val MAX_PENDING_DELETES = 200
    private const val MAX_PENDING_FOOTPRINTS = 200
    private const val MAX_PENDING_LOGOUT = 5
    private const val MAX_PENDING_POINTS = 20000
    private const val MAX_PENDING_QUALITY = 200
    /**
     * Queue file names, all resolved under appContext.filesDir; the full-upload export goes to
     * cacheDir instead.
     */
    private const val PENDING_DELETES_FILE = "pending_deletes.json"
    private const val PENDING_FILE = "pending_track_upload.json"
    private const val PENDING_FOOTPRINTS_FILE = "pending_footprints.json"
    private const val PENDING_LOGOUT_FILE = "pending_logout.json"
    private const val PENDING_QUALITY_FILE = "pending_location_quality.json"
    /**
     * Delay before schedulePendingRetry re-runs uploadTrackPoints.
     */
    private const val PENDING_RETRY_DELAY_MS = 60_000L
    /** 队列文件损坏、条数未知。 */
    const val PENDING_UNKNOWN = -1
    /**
     * Period of the quality flush loop: 300 000 ms is five minutes.
     */
    private const val QUALITY_FLUSH_INTERVAL_MS = 300_000L
    private const val TAG = "FootprintSync"

    /**
     * Set once by init. isReady() tests this lateinit, so code that touches prefs or queue files
     * checks it first.
     */
    internal lateinit var appContext: Context
    internal lateinit var prefs: PreferenceManager
    /**
     * Source of the full-upload export. It stays null if init was called without one, and
     * uploadFullFromDb then fails with status 500.
     */
    private var repository: FootprintRepository? = null

    /**
     * Logout replies with these statuses count as done, so flushPendingLogouts removes the entry
     * instead of keeping it for a retry.
     */
    internal val LOGOUT_DROP_STATUS = setOf(401, 404, 405) // 服务端确认"已无此会话"

    /**
     * The same Gson instance as BackupJson, used for the queue files and the request bodies.
     */
    internal val gson: Gson = BackupJson.gson
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Default client for execute(): 10 s to connect, 30 s to read, 120 s to write.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 短超时的探测 client（登出补发、会话校验、服务器时间）。 */
    internal val probeHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** 远端查询（环境信息/密钥）。 */
    internal val envHttp = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 大文件上传：不限写超时。 */
    internal val uploadHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Held across uploadTrackPoints, flushPendingQuality and the full-upload PUT, so those network
     * calls never overlap. A kotlinx Mutex is not reentrant, so code that holds it must not call
     * any of these again.
     */
    internal val mutex = Mutex()
    /**
     * 0 when idle and 1 while a user-started full sync runs; beginFullSync and endFullSync are its
     * only writers.
     */
    private val fullSyncInProgress = AtomicInteger(0)
    /**
     * Fire-and-forget scope for the *Async helpers. The SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val detachedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * True while a delayed retry is waiting, so schedulePendingRetry keeps at most one pending at
     * a time.
     */
    internal val pendingRetryScheduled = AtomicBoolean(false)
    /**
     * Monitor for queue-file read-modify-write. It is separate from mutex, so non-suspending
     * callers can take it, and a file update is not held up behind a slow upload.
     */
    private val pendingLock = Any()

    val isFullSyncRunning: Boolean get() = fullSyncInProgress.get() > 0

    /** 用户主动触发的全量同步前调用；已有一次在进行中则抛 409。 */
    @Throws(ApiException::class)
    fun beginFullSync() {
        // compareAndSet checks and claims in one step. Of two racing callers, only one sees 0; the
        // other gets 409.
        if (!fullSyncInProgress.compareAndSet(0, 1)) {
            throw ApiException(409, "全量同步正在进行中，请等本次结束后再试")
        }
    }

    /** 配合 beginFullSync，在 finally 里调用。 */
    fun endFullSync() {
        fullSyncInProgress.set(0)
    }

    /** 可安全重复调用：只有第一次生效。 */
    fun init(context: Context, repository: FootprintRepository? = null) {
        // Second and later calls return here and keep the first context and repository.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        this.repository = repository
        prefs = PreferenceManager(appContext)
        AppClock.init(appContext)
        // 把可能存在的待同步数据送出去
        flushPendingFootprintsAsync()
        flushPendingTrackPointsAsync()
        flushPendingDeletesAsync()
        flushPendingLogoutsAsync()
        flushPendingQualityAsync()
        // Both the quality loop and the key refresh require isConfigured, so an init that runs
        // before login starts neither of them.
        startQualityFlushLoop()
        refreshKeysAsync()
    }

    internal fun isReady(): Boolean = ::appContext.isInitialized

    /**
     * Configured means initialised, with both a server URL and a token. A 401 blanks the token, so
     * this turns false once a session expires.
     */
    fun isConfigured(): Boolean = isReady() &&
        !prefs.serverUrl.isBlank() && !prefs.serverToken.isBlank()

    /**
     * Trailing slashes are trimmed so that paths such as /api/track can be appended directly; for
     * example "host/" becomes "host".
     */
    internal fun baseUrl(): String = prefs.serverUrl.trimEnd('/')

    internal fun pendingFile(): File = File(appContext.filesDir, PENDING_FILE)

    /** 先写临时文件再改名；改名失败则直接覆盖写目标文件。 */
    internal fun atomicWriteText(file: File, text: String) {
        // The temp file sits beside the target, so renameTo is a move within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            tmp.writeText(text)
            // renameTo returns false instead of throwing when it cannot replace the target; the
            // text is then written straight to the file.
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "${file.name}${e.message}")
            try {
                file.writeText(text)
            } catch (e1: Exception) {
                Log.e(TAG, "${file.name}${e1.message}")
            }
            tmp.delete()
        }
    }

    /**
     * JSON body helper: a null json sends {}, and it always uses the default client.
     */
    internal fun execute(method: String, url: String, json: String?, token: String?): String =
        executeBody(method, url, (json ?: "{}").toRequestBody(jsonMedia), token, http)

    internal fun executeBody(
        method: String,
        url: String,
        body: RequestBody?,
        token: String?,
        client: OkHttpClient = http,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val builder = Request.Builder().url(url)
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        // Extra headers are applied after Authorization, and header() replaces earlier values, so
        // a caller-supplied header with that name wins.
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        // A GET is built without a body. Every other method gets the given body or an empty JSON
        // object, because OkHttp rejects POST and PUT without a body.
        val request = if (method == "GET") {
            builder.get().build()
        } else {
            builder.method(method, body ?: "{}".toRequestBody(jsonMedia)).build()
        }
        // Round-trip time is measured in wall-clock ms around the blocking call and passed to
        // AppClock together with the server's Date.
        val sentAt = System.currentTimeMillis()
        client.newCall(request).execute().use { response ->
            val receivedAt = System.currentTimeMillis()
            // Any response with a parseable Date header updates AppClock, whether it succeeded or
            // not.
            response.header("Date")?.let { parseHttpDate(it) }?.let { serverMs ->
                AppClock.onHttpDate(serverMs, receivedAt - sentAt)
            }
            // The body is read once, before the status check, so that error replies can be parsed.
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Error bodies are expected as JSON with an "error" string; any other shape falls
                // back to a generic message.
                val error = try {
                    gson.fromJson(text, Map::class.java)?.get("error") as? String
                } catch (_: Exception) {
                    null
                }
                throw ApiException(
                    response.code,
                    error ?: if (response.code == 401) "" else "HTTP ${response.code}",
                )
            }
            return text
        }
    }

    /**
     * Parses RFC 1123 dates, the format of HTTP Date headers, into epoch ms. Malformed input gives
     * null, so the clock update is skipped.
     */
    internal fun parseHttpDate(raw: String): Long? = try {
        ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
    } catch (e: Exception) {
        null
    }

    /** 静默刷新服务端下发的高德 Key；失败只记日志。 */
    fun refreshKeysAsync() {
        // Nothing is launched before init or without a login.
        if (!isReady() || !isConfigured()) return
        detachedScope.launch {
            try {
                refreshKeys()
            } catch (e: Exception) {
                Log.w(TAG, "${e.message}")
            }
        }
    }

    internal suspend fun refreshKeys() {
        // If fetchKeys returns null, the refresh ends with nothing saved.
        val keys = fetchKeys() ?: return
        try {
            // The runtime key is applied only when saveServerKeys returns true. The log records
            // key lengths, not the keys.
            if (ApiKeyManager.saveServerKeys(appContext, keys.androidKey, keys.webKey, keys.webSignSecret)) {
                Log.i(TAG, "已应用服务端下发的高德 Key（Android ${keys.androidKey.length}${keys.webKey.length}")
                ApiKeyManager.applyAmapKeyAtRuntime(appContext)
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
        }
    }

    /** 把待补发的登出（url + token）持久化进 [PENDING_LOGOUT_FILE]，最多保留最近几条。 */
    internal fun queuePendingLogout(url: String, token: String) {
        // Before init there is no files dir, so the logout is not recorded.
        if (!isReady()) return
        try {
            synchronized(pendingLock) {
                val current = readPendingLogouts().toMutableList()
                // Each url-and-token pair is stored once, so repeated logouts of one session do
                // not grow the queue.
                if (current.none { it.url == url && it.token == token }) {
                    current.add(PendingLogout(url, token))
                }
                // The oldest entries go first. With the cap of 5, a sixth distinct logout evicts
                // the first one.
                while (current.size > MAX_PENDING_LOGOUT) {
                    current.removeAt(0)
                }
                atomicWriteText(File(appContext.filesDir, PENDING_LOGOUT_FILE), gson.toJson(current))
            }
        } catch (e: Exception) {
            Log.w(TAG, "记录待补发登出失败: ${e.message}")
        }
    }

    private fun readPendingLogouts(): List<PendingLogout> {
        if (!isReady()) return emptyList()
        val file = File(appContext.filesDir, PENDING_LOGOUT_FILE)
        if (!file.exists()) return emptyList()
        return try {
            gson.fromJson(file.readText(), Array<PendingLogout>::class.java)?.toList() ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** 把待补发登出用各自 token 重发；确认已撤销或已无会话的出队。 */
    fun flushPendingLogoutsAsync() {
        // The file is read outside pendingLock only to skip launching when the queue is empty;
        // flushPendingLogouts reads it again under the lock.
        if (!isReady() || readPendingLogouts().isEmpty()) return
        detachedScope.launch { flushPendingLogouts() }
    }

    internal fun flushPendingLogouts() {
        // The snapshot is taken under the lock, but the network calls run without it, so slow
        // requests do not block queue writes from other threads.
        val snapshot = synchronized(pendingLock) { readPendingLogouts() }
        if (snapshot.isEmpty()) return
        // Keys of the entries to remove. They are matched against a fresh read afterwards, so
        // logouts queued during the flush survive.
        val sentKeys = HashSet<String>()
        for (entry in snapshot) {
            try {
                // Each entry is posted to its own stored server with its own token, not with the
                // current prefs.
                executeBody(
                    method = "POST",
                    url = "${entry.url}/api/logout",
                    body = "{}".toRequestBody(jsonMedia),
                    token = entry.token,
                    client = probeHttp,
                )
                sentKeys.add(pendingLogoutKey(entry))
            } catch (e: ApiException) {
                // 401, 404 and 405 drop the entry. Other codes, such as 500, keep it for the next
                // flush.
                if (e.status in LOGOUT_DROP_STATUS) {
                    sentKeys.add(pendingLogoutKey(entry))
                }
                // 其它状态码保留待下次重试
            } catch (_: Exception) {
                // 网络错：暂时保留
            }
        }
        // Removal reads the file again under the lock, filters by key, and deletes the file once
        // nothing remains.
        if (sentKeys.isNotEmpty()) {
            synchronized(pendingLock) {
                try {
                    val file = File(appContext.filesDir, PENDING_LOGOUT_FILE)
                    val remain = readPendingLogouts().filterNot { pendingLogoutKey(it) in sentKeys }
                    if (remain.isEmpty()) file.delete()
                    else atomicWriteText(file, gson.toJson(remain))
                } catch (e: Exception) {
                    Log.w(TAG, "更新待补发登出失败: ${e.message}")
                }
            }
        }
    }

    /**
     * An entry is identified as url|token, so the same pair queued twice maps to one key.
     */
    private fun pendingLogoutKey(p: PendingLogout): String = "${p.url}|${p.token}"

    /**
     * 将轨迹点与待传队列合并后尝试上传，队列最多保留最新的 20000 点，超出部分丢弃并计数。
     * 上传失败时合并结果写回待传队列。
     * @return 已登录、失败且 [markSessionExpiredIfUnauthorized] 返回 false 时为 false，此时安排重试；
     *   其余为 true（未登录或登录失效时等重新登录后再补传）。
     */
    suspend fun uploadTrackPoints(points: List<TrackPointEntity>): Boolean = withContext(Dispatchers.IO) {
        // Stays true when there was nothing to send or the POST succeeded; only the failure branch
        // sets it.
        var success = true
        // The mutex serialises reading, sending and rewriting the queue, so two callers cannot
        // both send the same queued points.
        mutex.withLock {
            val file = pendingFile()
            // An unparseable queue is renamed aside by backupCorruptQueue instead of being merged,
            // so this upload carries only the new points.
            val pending = readPointsOrNull(file) ?: run {
                backupCorruptQueue(file)
                emptyList()
            }
            if (pending.isNotEmpty() || points.isNotEmpty()) {
                // Queued points come first, so takeLast keeps the newest. For example, 19 990
                // queued plus 30 new gives 20 020; the 20 oldest are dropped and 20 000 are kept.
                var merged = pending + points
                val dropped = (merged.size - MAX_PENDING_POINTS).coerceAtLeast(0)
                if (dropped > 0) {
                    merged = merged.takeLast(MAX_PENDING_POINTS)
                }
                if (dropped > 0) {
                    noteDropped(dropped)
                }
                try {
                    // All merged points go in one POST body, under "points".
                    val body = gson.toJson(mapOf("points" to merged))
                    execute("POST", "${baseUrl()}/api/track", body, prefs.serverToken)
                    // The queue file is deleted only after a successful POST. Its contents were
                    // already merged into the body just sent.
                    if (file.exists()) file.delete()
                    noteSyncResult(true, null)
                } catch (e: Exception) {
                    Log.w(TAG, "轨迹上传失败，已入队 ${merged.size} 条待重试: ${e.message}")
                    // This runs before noteSyncResult and the isConfigured check below. A 401 has
                    // therefore already cleared the token when that check runs.
                    val sessionExpired = markSessionExpiredIfUnauthorized(e)
                    noteSyncResult(false, e.message)
                    try {
                        // The whole merged list, new points included, replaces the queue file for
                        // a later retry.
                        atomicWriteText(file, gson.toJson(merged))
                    } catch (e1: Exception) {
                        Log.e(TAG, "写入待传队列失败: ${e1.message}")
                    }
                    // A network or server failure returns false, and so triggers a retry. An
                    // unauthorized one, or one while logged out, returns true with the queue saved:
                    // the next login flushes it.
                    success = sessionExpired || !isConfigured()
                }
            }
        }
        // The retry is scheduled after the lock is released; it calls this method again once 60 s
        // have passed.
        if (!success) {
            schedulePendingRetry()
        }
        success
    }

    private fun qualityFile(): File = File(appContext.filesDir, PENDING_QUALITY_FILE)

    /** 定位质量事件先落盘（最多保留最近若干条），再尝试上报。 */
    fun reportLocationQuality(events: List<LocationQualityEvent>) {
        // Empty batches and calls made before init do nothing.
        if (events.isEmpty() || !isReady()) return
        val saved = synchronized(pendingLock) {
            val file = qualityFile()
            // New events are appended after the stored ones and the list is trimmed to the newest
            // 200. For example, 190 stored plus 20 new keeps the last 200, dropping the 10 oldest
            // stored events.
            val merged = (readQualityLocked(file) + events).takeLast(MAX_PENDING_QUALITY)
            try {
                atomicWriteText(file, gson.toJson(merged))
                true
            } catch (e: Exception) {
                Log.w(TAG, "${e.message}")
                false
            }
        }
        if (saved) flushPendingQualityAsync()
    }

    /**
     * The caller must hold pendingLock. A corrupt file is moved aside and read as empty, so the
     * next write starts a fresh queue.
     */
    private fun readQualityLocked(file: File): List<LocationQualityEvent> {
        if (!file.exists()) return emptyList()
        return try {
            // TypeToken keeps the element type LocationQualityEvent, which a plain List class
            // would lose to erasure.
            val type = object : TypeToken<List<LocationQualityEvent>>() {}.type
            gson.fromJson<List<LocationQualityEvent>>(file.readText(), type) ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            backupCorruptQueue(file)
            emptyList()
        }
    }

    fun flushPendingQualityAsync() {
        if (!isConfigured()) return
        detachedScope.launch { flushPendingQuality() }
    }

    /**
     * 启动定位质量样本周期上传，每 5 分钟一次。
     */
    fun startQualityFlushLoop() {
        // The loop starts only if the app is already configured when this is called. It runs on
        // FootprintApplication.appScope until that scope is cancelled, and each pass calls
        // flushPendingQuality, which returns early while logged out.
        if (!isConfigured()) return
        FootprintApplication.appScope.launch {
            while (true) {
                delay(QUALITY_FLUSH_INTERVAL_MS)
                flushPendingQuality()
            }
        }
    }

    internal suspend fun flushPendingQuality() {
        if (!isConfigured()) return
        var ok = true
        // The lock is held for the whole POST, so the periodic loop and an ad-hoc flush never send
        // the same batch at once.
        mutex.withLock {
            val file = qualityFile()
            // Events are read under pendingLock but sent without it, so reportLocationQuality can
            // keep appending during the request.
            val events = synchronized(pendingLock) { readQualityLocked(file) }
            if (events.isNotEmpty()) {
                try {
                    execute(
                        "POST",
                        "${baseUrl()}/api/quality",
                        gson.toJson(mapOf("events" to events)),
                        prefs.serverToken,
                    )
                    // Only the events sent leave the queue: reports added during the POST stay.
                    synchronized(pendingLock) {
                        // The set difference uses data-class equality, so a queued event equal in
                        // every field to a sent one is removed as well.
                        val remain = readQualityLocked(file) - events.toSet()
                        if (remain.isEmpty()) file.delete() else atomicWriteText(file, gson.toJson(remain))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "${e.message}")
                    // A 401 clears the token; isConfigured then blocks further flushes until the
                    // next login.
                    markSessionExpiredIfUnauthorized(e)
                    ok = false
                }
            }
        }
        if (!ok) {
            Log.d(TAG, "定位质量队列将在下个上报周期重试")
        }
    }

    /**
     * 60 秒后单次重试上传待传轨迹；仍未成功则再次排期。
     */
    fun schedulePendingRetry() {
        // Only one delayed retry at a time; extra calls made while one is waiting return at once.
        if (!pendingRetryScheduled.compareAndSet(false, true)) return
        FootprintApplication.appScope.launch {
            var ok = false
            try {
                delay(PENDING_RETRY_DELAY_MS)
                // Sends only the queued points: true ends the chain and false reschedules.
                ok = uploadTrackPoints(emptyList())
            } catch (e: CancellationException) {
                // On cancellation, the flag is cleared before rethrowing so that a later call can
                // schedule again.
                pendingRetryScheduled.set(false)
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "待传重试异常，60s 后再试: ${e.message}")
            }
            // Cleared before rescheduling; otherwise the compareAndSet in the recursive call would
            // fail.
            pendingRetryScheduled.set(false)
            if (!ok) {
                // Each failure schedules another 60 s attempt. The chain stops when
                // uploadTrackPoints returns true, which also happens after a 401 or while logged
                // out.
                schedulePendingRetry()
            }
        }
    }

    fun flushPendingTrackPointsAsync() {
        if (!isReady() || !isConfigured()) return
        detachedScope.launch { uploadTrackPoints(emptyList()) }
    }

    /**
     * 将本地全部足迹导出为 JSON 并整体上传到服务器（PUT /api/sync）。
     * 先尝试 gzip 压缩上传，服务端返回 400 时改用不压缩重传。
     * [onProgress] 参数依次为阶段（"prepare" / "upload"）、已处理字节数、总字节数（未知时为 -1）。
     */
    suspend fun uploadFullFromDb(onProgress: ((String, Long, Long) -> Unit)? = null) = withContext(Dispatchers.IO) {
        // The full upload needs a login, and this 401 is raised before any export work.
        if (!isConfigured()) {
            throw ApiException(401, "尚未登录服务器")
        }
        try {
            // Pending deletes are sent before the export. A failure here is only logged, and the
            // upload continues.
            flushPendingDeletes()
        } catch (e: Exception) {
            Log.w(TAG, "补删服务端足迹失败（继续上传）: ${e.message}")
        }
        val repo = repository
            ?: throw ApiException(500, "本地数据尚未就绪，请重新打开 App 再试")
        // The export is written to cacheDir and deleted in finally, whether the upload succeeds or
        // throws.
        val file = File(appContext.cacheDir, FULL_UPLOAD_FILE)
        try {
            // The prepare stage reports a total of -1, because the export size is unknown until it
            // has been written.
            onProgress?.invoke("prepare", 0L, -1L)
            // A 262 144-byte (256 KiB) buffer sits below the progress counter, so the reported
            // count is bytes handed to the buffer, not bytes already on disk.
            ProgressOutputStream(BufferedOutputStream(FileOutputStream(file), 262_144)) { written ->
                onProgress?.invoke("prepare", written, -1L)
            }.use { out ->
                repo.writeBackupJson(out) { it.withLatLngFallback() }
            }
            val length = file.length()
            onProgress?.invoke("upload", 0L, length)
            val url = "${baseUrl()}/api/sync"
            // The body compresses on the fly, so its length is unknown. Progress counts
            // uncompressed bytes against the file length.
            val body = GzipProgressFileBody(file, jsonMedia) { sent, total ->
                onProgress?.invoke("upload", sent, total)
            }
            // The mutex keeps track and quality uploads from running during the full PUT.
            mutex.withLock {
                try {
                    executeBody("PUT", url, body, prefs.serverToken, uploadHttp, mapOf("Content-Encoding" to "gzip"))
                } catch (e: ApiException) {
                    // Only a 400 triggers the plain retry; any other status, such as 401,
                    // propagates unchanged.
                    if (e.status != 400) throw e
                    Log.w(TAG, "gzip 全量上传被拒（${e.message}），改用不压缩重传")
                    // The fallback sends the raw file, with no Content-Encoding header and no
                    // progress callbacks.
                    executeBody("PUT", url, file.asRequestBody(jsonMedia), prefs.serverToken, uploadHttp)
                }
            }
        } finally {
            file.delete()
        }
    }

    /** 按 gzip 魔数（1F 8B）判断文件是否压缩。 */
    internal fun isGzipFile(file: File): Boolean = try {
        // Reads only the first two bytes. A file shorter than two bytes, or one that cannot be
        // read, counts as not gzip.
        file.inputStream().use { input ->
            val header = ByteArray(2)
            val read = input.read(header)
            read >= 2 && header[0] == 0x1F.toByte() && header[1] == 0x8B.toByte()
        }
    } catch (_: Exception) { false }

    /** 只保留仍在待同步队列里的足迹，并换成队列中的最新快照。 */
    internal fun filterStillPending(footprints: List<FootprintEntry>): List<FootprintEntry> =
        synchronized(pendingLock) {
            // Queue entries are keyed by happenedAt or id. The result keeps the caller's order,
            // swaps in the queued snapshot, and drops entries that are no longer queued.
            val pending = readPendingFootprintsLocked().associateBy { footprintKey(it) }
            footprints.mapNotNull { pending[footprintKey(it)] }
        }

    /** 先入待同步队列，已配置时再立即尝试上传。 */
    fun requestFootprintSync(footprints: List<FootprintEntry>) {
        if (!isReady() || footprints.isEmpty()) return
        // When logged out, the snapshots wait on disk until flushPendingFootprints runs after
        // login.
        if (!isConfigured()) {
            mergePendingFootprints(footprints)
            return
        }
        // Queued before the upload, so a failure or crash mid-request leaves them on disk.
        mergePendingFootprints(footprints)
        detachedScope.launch {
            // Checked again inside the coroutine, because a delete or an earlier flush may have
            // removed entries since they were queued.
            val stillPending = filterStillPending(footprints)
            if (stillPending.isEmpty()) return@launch
            // Only the exact snapshots sent are removed; a newer version queued meanwhile stays.
            if (upsertFootprints(stillPending)) {
                removePendingFootprints(stillPending)
            } else {
                // The scheduled retry runs uploadTrackPoints. These footprints stay queued until
                // flushPendingFootprints runs.
                schedulePendingRetry()
            }
        }
    }

    fun requestRemoteSessionPurge(id: Long, happenedAt: Long) {
        // Both a positive id and a positive happenedAt are required here, unlike
        // requestRemoteFootprintDelete, which accepts a happenedAt of 0.
        if (happenedAt <= 0L || id <= 0L) return
        // The footprint is removed from the upload queue first, so a pending snapshot of it is not
        // sent again.
        dropPendingFootprint(id, happenedAt)
        if (!isConfigured()) {
            // Without a login, the delete is queued as id:happenedAt for flushPendingDeletes.
            if (isReady()) addPendingDelete(id, happenedAt)
        } else {
            // With a login, the delete is launched at once in the background instead of being
            // queued.
            detachedScope.launch { deleteRemoteFootprint(id, happenedAt) }
        }
    }

    fun requestRemoteFootprintDelete(id: Long, happenedAt: Long) {
        if (id <= 0L) return
        // With a happenedAt of 0 or less, the pending entry is matched by id instead; see
        // dropPendingFootprint.
        dropPendingFootprint(id, happenedAt)
        if (isConfigured()) {
            detachedScope.launch { deleteRemoteFootprint(id, happenedAt) }
            return
        }
        if (isReady()) addPendingDelete(id, happenedAt)
    }

    fun flushPendingFootprintsAsync() {
        if (!isReady() || !isConfigured()) return
        detachedScope.launch { flushPendingFootprints() }
    }

    /** 记录最近一次同步结果；连续成功时一分钟内不重复写。 */
    internal fun noteSyncResult(ok: Boolean, error: String?) {
        try {
            if (!isReady()) return
            val now = System.currentTimeMillis()
            if (ok) {
                // Consecutive successes within 60 000 ms skip the preference writes; for example,
                // successes at t and t+30 s record only t. A failure always writes.
                if (prefs.lastSyncOk && now - prefs.lastSyncAt < 60_000L) return
                prefs.lastSyncAt = now
                prefs.lastSyncOk = true
                prefs.lastSyncError = ""
            } else {
                prefs.lastSyncAt = now
                prefs.lastSyncOk = false
                // The error text is cut to 80 characters, and a null error is stored as empty.
                prefs.lastSyncError = (error ?: "").take(80)
            }
        } catch (e: Exception) {
            Log.w(TAG, "记录同步结果失败: ${e.message}")
        }
    }

    /** 上传待同步足迹；成功（或队列为空）后继续补发待删除。 */
    suspend fun flushPendingFootprints(): Boolean {
        // Returns false when logged out, leaving both queues untouched.
        if (!isConfigured()) return false
        val pending = readPendingFootprints()
        val ok = if (pending.isEmpty()) {
            true
        } else {
            // The queue read here is sent as one batch, and removal matches these exact snapshots.
            upsertFootprints(pending).also { if (it) removePendingFootprints(pending) }
        }
        // Deletes are sent only after the footprints succeed, or when there were none.
        if (ok) flushPendingDeletes()
        return ok
    }

    private fun pendingFootprintsFile(): File =
        File(appContext.filesDir, PENDING_FOOTPRINTS_FILE)

    /**
     * The key is happenedAt when positive, otherwise id. For example, id 7 with happenedAt 0 keys
     * as "7", while happenedAt 1700 keys as "1700" whatever the id.
     */
    private fun footprintKey(fp: FootprintEntry): String =
        if ((fp.happenedAt ?: 0L) > 0L) "${fp.happenedAt}" else "${fp.id}"

    /** 把若干足迹快照合并进"待同步"队列（以 footprintKey 去重、新快照覆盖旧的）并立即落盘。 */
    private fun mergePendingFootprints(footprints: List<FootprintEntry>) {
        synchronized(pendingLock) {
            if (footprints.isEmpty()) return
            // A LinkedHashMap keeps first-insertion order, and overwriting a key keeps its old
            // position, so a refreshed entry is not moved towards the end.
            val merged = LinkedHashMap<String, FootprintEntry>()
            readPendingFootprintsLocked().forEach { merged[footprintKey(it)] = it }
            footprints.forEach { merged[footprintKey(it)] = it }
            val list = merged.values.toList()
            // If the merge exceeds 200, the earliest-inserted keys are dropped and counted. For
            // example, 195 queued plus 10 new keys gives 205, and 5 are dropped.
            val dropped = (list.size - MAX_PENDING_FOOTPRINTS).coerceAtLeast(0)
            if (dropped > 0) noteDropped(footprints = dropped)
            writePendingFootprintsLocked(list.takeLast(MAX_PENDING_FOOTPRINTS))
        }
    }

    /** 只删除与已发送快照完全一致的条目，避免覆盖期间新写入的快照。 */
    internal fun removePendingFootprints(sent: List<FootprintEntry>) {
        synchronized(pendingLock) {
            if (sent.isEmpty()) return
            // Snapshots are compared as serialised JSON per key, so any changed field in the
            // queued copy keeps it in the queue.
            val sentPayload = sent.associate { footprintKey(it) to gson.toJson(it) }
            val remain = readPendingFootprintsLocked().filterNot {
                sentPayload[footprintKey(it)] == gson.toJson(it)
            }
            writePendingFootprintsLocked(remain)
        }
    }

    private fun dropPendingFootprint(id: Long, happenedAt: Long) {
        synchronized(pendingLock) {
            // A positive happenedAt selects that key. The id is used only when happenedAt is 0 or
            // less, matching footprintKey.
            val key = happenedAt.takeIf { it > 0L }?.toString()
            val fallbackKey = id.takeIf { it > 0L && happenedAt <= 0L }?.toString()
            // If neither is positive, nothing can match, so the file is not rewritten.
            if (key == null && fallbackKey == null) return
            val remain = readPendingFootprintsLocked().filterNot {
                val k = footprintKey(it)
                k == key || k == fallbackKey
            }
            writePendingFootprintsLocked(remain)
        }
    }

    private fun readPendingFootprints(): List<FootprintEntry> =
        synchronized(pendingLock) { readPendingFootprintsLocked() }

    private fun readPendingFootprintsLocked(): List<FootprintEntry> {
        val file = pendingFootprintsFile()
        // isFile also rejects a directory at that path.
        if (!file.isFile) return emptyList()
        return try {
            gson.fromJson(file.readText(), Array<FootprintEntry>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            // A corrupt footprint queue reads as empty and is not backed up; the next write
            // overwrites it.
            Log.w(TAG, "待同步足迹队列损坏，已丢弃: ${e.message}")
            emptyList()
        }
    }

    private fun writePendingFootprintsLocked(list: List<FootprintEntry>) {
        val file = pendingFootprintsFile()
        try {
            // An empty list deletes the file instead of writing [], so an existing file always
            // holds at least one entry.
            if (list.isEmpty()) {
                if (file.exists()) file.delete()
            } else {
                atomicWriteText(file, gson.toJson(list))
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
        }
    }

    /**
     * Parses the whole file under pendingLock. Entries whose id cannot be parsed are not counted.
     */
    fun pendingDeleteCount(): Int = readPendingDeletes().size

    fun flushPendingDeletesAsync() {
        if (!isReady() || !isConfigured() || pendingDeleteCount() == 0) return
        detachedScope.launch { flushPendingDeletes() }
    }

    private fun pendingDeletesFile(): File =
        File(appContext.filesDir, PENDING_DELETES_FILE)

    internal fun readPendingDeletes(): List<Pair<Long, Long>> =
        synchronized(pendingLock) { readPendingDeletesLocked() }

    /** 每条记录为 "id:happenedAt"。 */
    private fun readPendingDeletesLocked(): List<Pair<Long, Long>> {
        val file = pendingDeletesFile()
        if (!file.isFile) return emptyList()
        return try {
            // Entries are strings such as "7:1700". For example, "7:abc" becomes (7, 0), and
            // "abc:1700" is dropped.
            val raw = gson.fromJson(file.readText(), Array<String>::class.java)?.toList()
                ?: return emptyList()
            raw.mapNotNull { line ->
                val parts = line.split(':')
                val id = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
                val happenedAt = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                id to happenedAt
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            emptyList()
        }
    }

    private fun writePendingDeletesLocked(list: List<Pair<Long, Long>>) {
        val file = pendingDeletesFile()
        try {
            if (list.isEmpty()) {
                if (file.exists()) file.delete()
            } else {
                val lines = list.map { "${it.first}:${it.second}" }
                atomicWriteText(file, gson.toJson(lines))
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
        }
    }

    internal fun addPendingDelete(id: Long, happenedAt: Long) {
        synchronized(pendingLock) {
            val current = readPendingDeletesLocked()
            if (current.any { it.first == id && it.second == happenedAt }) return
            // Each exact pair is stored once, and the newest 200 are kept, so the 201st distinct
            // delete evicts the oldest.
            writePendingDeletesLocked((current + (id to happenedAt)).takeLast(MAX_PENDING_DELETES))
        }
    }

    internal fun removePendingDelete(id: Long, happenedAt: Long) {
        synchronized(pendingLock) {
            val current = readPendingDeletesLocked()
            // Returns without rewriting when the pair is absent.
            if (current.none { it.first == id && it.second == happenedAt }) return
            writePendingDeletesLocked(current.filterNot { it.first == id && it.second == happenedAt })
        }
    }

    /** 服务端 401 → 清 token + 标记会话过期（只记首次时刻）+ 待提示。 */
    internal fun markSessionExpiredIfUnauthorized(e: Exception): Boolean {
        // Only an ApiException with status 401 counts; network errors and other statuses return
        // false.
        if (e is ApiException && e.status == 401) {
            // Before init, a 401 is still reported as expired, but nothing is stored.
            if (!isReady()) return true
            prefs.serverToken = ""
            // The first expiry time is kept across repeated 401s until something resets it to 0 or
            // less.
            if (prefs.sessionExpiredAt <= 0L) {
                prefs.sessionExpiredAt = System.currentTimeMillis()
            }
            // Reset on every 401, even when the session was already marked expired.
            prefs.sessionExpiredNotified = false
            Log.w(TAG, "服务器拒绝登录凭证（401），已清本地 token，重新登录后再补传")
            return true
        }
        return false
    }

    /** 待传队列超上限丢弃最旧数据时累计计数，并置待提示标记；本地数据不受影响。 */
    private fun noteDropped(points: Int = 0, footprints: Int = 0) {
        // Before init, drops are not recorded.
        if (!isReady()) return
        if (points > 0) prefs.droppedPoints = prefs.droppedPoints + points
        if (footprints > 0) prefs.droppedFootprints = prefs.droppedFootprints + footprints
        prefs.droppedNoticePending = true
        Log.w(TAG, "待传队列超上限，跳过上传 points=$points footprints=$footprints（本地数据保留）")
    }

    /** 待同步足迹条数；队列文件损坏返回 [PENDING_UNKNOWN]。 */
    fun pendingFootprintCount(): Int {
        if (!isReady()) return 0
        val file = pendingFootprintsFile()
        if (!file.isFile) return 0
        return try {
            // Parsed as a generic array only to count entries, so the count does not depend on the
            // entry fields.
            gson.fromJson(file.readText(), Array<Any>::class.java)?.size ?: 0
        } catch (e: Exception) {
            // If parsing failed because the file vanished, for example after a concurrent flush
            // deleted it, this reports 0. A failure with the file still present reports -1.
            if (!file.isFile) 0 else { Log.w(TAG, "${e.message}"); PENDING_UNKNOWN }
        }
    }

    /** 待传轨迹点条数；队列文件损坏返回 [PENDING_UNKNOWN]。 */
    fun pendingCount(): Int {
        if (!isReady()) return 0
        val file = pendingFile()
        if (!file.exists()) return 0
        return try {
            gson.fromJson(file.readText(), Array<Any>::class.java)?.size ?: 0
        } catch (e: Exception) {
            if (!file.exists()) 0 else { Log.w(TAG, "${e.message}"); PENDING_UNKNOWN }
        }
    }

    /** 文件不存在返回空列表；解析失败返回 null。 */
    internal fun readPointsOrNull(file: File): List<TrackPointEntity>? {
        // A missing file means an empty queue. Only a file that exists but cannot be parsed yields
        // null, which callers treat as corrupt.
        if (!file.exists()) return emptyList()
        return try {
            gson.fromJson(file.readText(), Array<TrackPointEntity>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            null
        }
    }

    /** 把损坏的队列文件改名备份，而不是直接删除。 */
    internal fun backupCorruptQueue(file: File) {
        try {
            // The backup name adds ".corrupt-" and the current ms, so successive corruptions get
            // distinct names.
            val backup = File(file.parentFile, file.name + ".corrupt-" + System.currentTimeMillis())
            if (file.renameTo(backup)) {
                Log.e(
                    TAG,
                    "${file.name} 损坏，已备份为 ${backup.name}（旧点保留在备份里，需人工恢复或排查后删除）",
                )
                return
            }
            // If the rename fails, only the name is logged and the file stays in place.
            Log.e(TAG, file.name)
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }

    /**
     * status holds the HTTP code, or 409, 401 or 500 for checks raised locally in this object.
     */
    class ApiException(val status: Int, message: String) : Exception(message)

    data class AuthInfo(val username: String, val serverUrl: String)

    /**
     * 流式 GZIP + 进度的上传 body：边读文件边压缩边写，长度未知（chunked）。
     */
    private class GzipProgressFileBody(
        private val file: File,
        private val media: MediaType,
        private val onProgress: (Long, Long) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType = media
        /**
         * A length of -1 makes OkHttp send the body chunked, since the compressed size is unknown
         * in advance.
         */
        override fun contentLength(): Long = -1L
        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // The total is the uncompressed file size, so progress compares uncompressed bytes
            // read against it.
            val totalBytes = file.length()
            // The adapter writes compressed bytes straight into OkHttp's sink. The last argument
            // turns on syncFlush, so flush() pushes out pending compressed data.
            val gzipOut = GZIPOutputStream(object : OutputStream() {
                override fun write(b: Int) {
                    sink.writeByte(b)
                }

                override fun write(b: ByteArray, off: Int, len: Int) {
                    sink.write(b, off, len)
                }
            }, 64 * 1024, true)
            // The file is read 64 KiB at a time, and each block is compressed before the next
            // read.
            file.inputStream().buffered(64 * 1024).use { input ->
                val buf = ByteArray(64 * 1024)
                var uploaded = 0L
                var lastReportAt = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    gzipOut.write(buf, 0, n)
                    uploaded += n
                    val now = SystemClock.elapsedRealtime()
                    // Reports at most every 200 ms of elapsedRealtime. The first block always
                    // reports, because lastReportAt starts at 0.
                    if (now - lastReportAt >= 200) {
                        onProgress(uploaded, totalBytes)
                        lastReportAt = now
                    }
                }
            }
            // finish() writes the remaining compressed data and the gzip trailer. The stream is
            // not closed, and the sink is left to OkHttp.
            gzipOut.finish()
            gzipOut.flush()
            // A final callback reports completion even when the last block fell inside the 200 ms
            // window.
            onProgress(totalBytes, totalBytes)
        }
    }

    /**
     * Every field has a default, so Kotlin generates a no-argument constructor that Gson can use,
     * and keys missing from the queue file keep these values. Equality across all fields also
     * drives the set difference in flushPendingQuality.
     */
    data class LocationQualityEvent(
        val eventId: String = "",
        val ts: Long = 0L,
        val sessionId: Long = 0L,
        val variant: String = "",
        val locationType: Int = 0,
        val provider: String = "",
        val accuracy: Float = 0f,
        val satellites: Int = 0,
        val gpsStatus: Int = 0,
        val networkType: String = "",
        val lat: Double = 0.0,
        val lon: Double = 0.0,
        val reason: String = "",
        val speed: Float = 0f,
        val accepted: Boolean = false,
        val mode: String = "",
        val intervalMs: Int = 0,
    )

    private data class PendingLogout(val url: String, val token: String)

    /** 统计写出字节数，至多每 500ms 回调一次。 */
    private class ProgressOutputStream(
        delegate: OutputStream,
        private val onBytes: (Long) -> Unit,
    ) : FilterOutputStream(delegate) {
        private var count = 0L
        private var lastReportAt = 0L
        /**
         * The count advances only after the delegate write returns, so a write that throws is not
         * counted.
         */
        override fun write(b: Int) { out.write(b); count++; maybeReport() }
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); count += len; maybeReport() }
        private fun maybeReport() {
            val now = System.currentTimeMillis()
            // Wall-clock throttle: the first write always reports, because lastReportAt starts at
            // 0.
            if (now - lastReportAt >= 500L) { lastReportAt = now; onBytes(count) }
        }
    }

    data class ServerEnvInfo(
        val city: String?,
        val adcode: String?,
        val weather: String?,
        val temperature: Double?,
        val address: String? = null,
    )

    data class ServerKeys(val androidKey: String, val webKey: String, val webSignSecret: String)

    enum class SessionState {
        VALID,
        INVALID,
        UNREACHABLE,
    }
}
