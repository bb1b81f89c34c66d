/*
 * Hosts the Flutter engine and wires every Dart-facing channel. These are one method channel,
 * whose calls run as coroutines on a main-thread scope and are dispatched by name to helper tasks,
 * a location stream, a status stream, two progress streams that only store their sink, and the map
 * view factory. The document picker is the one flow that spans callbacks: pickDocument parks the
 * Result, onActivityResult either cancels it or launches export or import on the IO dispatcher,
 * and finishPendingResult answers it at most once. Tracking commands become intents to
 * LocationTrackingService, and tracking state is read back from the service's tracking_prefs.
 */
package com.calraro

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calraro.data.model.BackupJson
import com.calraro.data.remote.AppUpdater
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService
import com.calraro.utils.PreferenceManager
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter 宿主 Activity：注册 Dart 调用的 MethodChannel / EventChannel 与地图 PlatformView，
 * 每个方法交给对应的任务文件完成。
 */
class MainActivity : FlutterActivity() {

    /** 备份与服务端共用的 Gson（含 LocalDate 适配器）。 */
    val gson: Gson = BackupJson.gson

    /** 更新检查路径与下载路径的默认值（与 [AppUpdater.check] 一致）。 */
    val updateApiPaths = "/api/app" to "/api/app/latest.apk"

    /**
     * Set when Dart listens on UPDATE_PROGRESS_CHANNEL and reset to null on cancel, so anything
     * sending through it must null-check it.
     */
    var updateSink: EventChannel.EventSink? = null
    /**
     * Same arrangement for SYNC_PROGRESS_CHANNEL; pushSyncProgress is its only reader here.
     */
    private var syncProgressSink: EventChannel.EventSink? = null

    /** 文件选择器打开期间保留的 Result，选择结束后在 [onActivityResult] 里答复。 */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Main-thread scope shared by method calls, the location stream and picker results; onDestroy
     * cancels all of them together.
     */
    private val scope = MainScope()

    /**
     * Read through the application on every access, which works because Application.onCreate runs
     * before any activity is created.
     */
    private val repository: FootprintRepository
        get() = (application as FootprintApplication).repository

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each call is launched rather than handled inline so onMethodCall can suspend; calls may
        // therefore finish in a different order than they arrived.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            scope.launch { onMethodCall(call, result) }
        }
        EventChannel(messenger, LOCATION_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            private var job: Job? = null
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // A second listen cancels the earlier stream, so only one sink is fed at a time.
                job?.cancel()
                job = scope.launch { streamLocation(events) }
            }
            override fun onCancel(arguments: Any?) {
                job?.cancel()
                job = null
            }
        })
        EventChannel(messenger, STATUS_CHANNEL).setStreamHandler(EventStreamHandler(this))
        // Progress channels keep only the sink; whoever pushes progress sends through the stored
        // field.
        EventChannel(messenger, SYNC_PROGRESS_CHANNEL).setStreamHandler(SinkHolder { syncProgressSink = it })
        EventChannel(messenger, UPDATE_PROGRESS_CHANNEL).setStreamHandler(SinkHolder { updateSink = it })
        flutterEngine.platformViewsController.registry.registerViewFactory(
            MAP_VIEW_TYPE,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                // Creation arguments from Dart are ignored; only the context, viewId and the
                // shared messenger reach FlutterMapView.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    FlutterMapView(context, viewId, messenger)
            },
        )
    }

    private suspend fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-map arguments give null here, and every lookup below then falls back to its default.
        val args = call.arguments as? Map<*, *>
        // Defaults chosen here: sessionId 0, startTime 0 and endTime Long.MAX_VALUE (no time
        // bound), startDay truncated from Long to Int, timeoutMs 5000 for syncTime and empty
        // strings for missing login fields; setSnapToRoad takes a bare boolean argument instead of
        // a map.
        when (call.method) {
            "saveEntry" -> SaveFootprintEntry(call, this, repository, result).execute()
            "deleteEntry" -> DeleteFootprintEntry(call, this, repository, result).execute()
            "getEntries" -> exportFootprintEntries(repository, this, result)
            "getTrackPoints" -> TrackPointsReply(
                longArg(args, "sessionId", 0L), repository,
                longArg(args, "startTime", 0L), longArg(args, "endTime", Long.MAX_VALUE), this, result,
            ).run()
            "getHeatCells" -> exportHeatCells(repository, longArg(args, "startDay", 0L).toInt(), result)
            "getStats" -> replyStats(result, repository, args)
            "clearLocalData" -> clearLocalData(result, repository, args)
            "mergeFootprints" -> runFootprintMerge(result, repository)
            "exportBackup" -> pickDocument(result, Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "footprint_backup.zip"), REQUEST_EXPORT)
            "importBackup" -> pickDocument(result, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), REQUEST_IMPORT)
            "syncLogin" -> runSyncAuth(
                result, args?.get("serverUrl") as? String ?: "",
                args?.get("username") as? String ?: "", args?.get("password") as? String ?: "",
            )
            "syncLogout" -> replySuccessTrue(result)
            "sessionStatus" -> replySessionStatus(result, this, PreferenceManager(this))
            "noticeStatus" -> replyNoticeStatus(result, this, PreferenceManager(this))
            "syncRetry" -> replySyncStatus(result, this)
            "syncUploadFull" -> runFullUpload(result)
            "syncDownloadFull" -> runFullDownload(result, repository)
            "getEnvInfo" -> EnvInfoReply(
                result, this, (args?.get("latitude") as? Number)?.toDouble(), (args?.get("longitude") as? Number)?.toDouble(),
            ).run()
            "syncTime" -> result.syncAndReport(longArg(args, "timeoutMs", 5_000L))
            "checkUpdate" -> checkForUpdate(this, result)
            "downloadUpdate" -> UpdateDownloadHandler(this, result).run()
            "installUpdate" -> try {
                // A missing path becomes File("") instead of an error here; any exception from
                // AppUpdater.install is reported as INSTALL_FAILED, with a fixed message when it
                // has none.
                result.success(AppUpdater.install(this, File(args?.get("path") as? String ?: "")))
            } catch (e: Exception) {
                result.error("INSTALL_FAILED", e.message ?: "安装失败", null)
            }
            "startTracking" -> sendTrackingAction(LocationTrackingService.ACTION_START, result)
            "pauseTracking" -> sendTrackingAction(LocationTrackingService.ACTION_PAUSE, result)
            "resumeTracking" -> sendTrackingAction(LocationTrackingService.ACTION_RESUME, result)
            "stopTracking" -> sendTrackingAction(LocationTrackingService.ACTION_STOP, result)
            "setSnapToRoad" -> {
                // Compared with true, so null, false or any non-boolean argument turns snapping
                // off.
                PreferenceManager(this).mapSnapToRoadEnabled = call.arguments == true
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Accepts any Number, so a Dart int arriving as Integer or as Long both work; a null map,
     * missing key or non-number gives the default.
     */
    private fun longArg(args: Map<*, *>?, key: String, default: Long): Long =
        (args?.get(key) as? Number)?.toLong() ?: default

    private fun sendTrackingAction(action: String, result: MethodChannel.Result) {
        // The reply is success(true) as soon as the intent is sent; it does not say the service
        // acted, since onStartCommand ignores pause, resume or stop when nothing is tracking.
        val intent = Intent(this, LocationTrackingService::class.java).setAction(action)
        // 只有开始会进前台；暂停 / 继续 / 停止在前台界面里发出，无需前台启动
        if (action == LocationTrackingService.ACTION_START) startForegroundService(intent) else startService(intent)
        result.success(true)
    }

    /** 打开系统文件选择器；同一时刻只允许一个选择器。 */
    private fun pickDocument(result: MethodChannel.Result, intent: Intent, requestCode: Int) {
        // A second picker request fails with PICKER_BUSY instead of overwriting the parked Result,
        // which would leave the first call unanswered.
        if (pendingResult != null) {
            result.error("PICKER_BUSY", "文件选择器已打开", null)
            return
        }
        pendingResult = result
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams; the
        // request code tells onActivityResult whether to export or import.
        startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri: Uri? = data?.data
        // A cancelled or failed result, or one without a URI, answers the parked call with
        // CANCELLED and starts no work.
        if (resultCode != RESULT_OK || uri == null) {
            finishPendingResult { it.error("CANCELLED", "未选择文件", null) }
            return
        }
        // Nothing in this method answers the parked Result on success; each task gets this
        // activity or repository, the chosen URI and its own directory under cacheDir, and any
        // other request code does nothing.
        scope.launch(Dispatchers.IO) {
            when (requestCode) {
                REQUEST_EXPORT -> exportFullBackup(File(cacheDir, "backup_export"), uri, repository)
                REQUEST_IMPORT -> ImportBackupTask(this@MainActivity, uri, File(cacheDir, "backup_import"), repository).importBackup()
            }
        }
    }

    /** 答复选择器打开期间保留的 Result（只答复一次）。 */
    fun finishPendingResult(block: (MethodChannel.Result) -> Unit) {
        // The field is cleared before block runs, so a repeated finish call, or a new pickDocument
        // started from inside block, sees no pending call.
        val result = pendingResult ?: return
        pendingResult = null
        block(result)
    }

    /** 全量同步进度推给 Dart：阶段、已完成、总量（未知为 -1）。 */
    fun pushSyncProgress(phase: String, done: Long, total: Long) {
        val payload = gson.toJson(mapOf("phase" to phase, "done" to done, "total" to total))
        // The payload can be built on any thread, but the sink is only used on the UI thread, as
        // Flutter requires for EventSink calls; with no listener, the payload is dropped.
        runOnUiThread { syncProgressSink?.success(payload) }
    }

    /**
     * This is the same prefs file that LocationTrackingService writes. It is fetched on every
     * read, so each read sees the service's latest apply.
     */
    private val trackingPrefs get() = getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE)

    /** 记录中的足迹条目 id；未在记录时为 0。 */
    fun activeEntryId(): Long =
        trackingPrefs.takeIf { it.getBoolean("is_tracking", false) }?.getLong("footprint_entry_id", 0L) ?: 0L

    /** 记录中的会话开始时间；未在记录时为 0。 */
    fun activeSessionStart(): Long =
        trackingPrefs.takeIf { it.getBoolean("is_tracking", false) }?.getLong("session_start", 0L) ?: 0L

    /** 清理 / 统计范围起点（毫秒，含）；缺省为 0。 */
    fun rangeFrom(args: Map<*, *>?): Long = longArg(args, "from", 0L)

    /** 清理 / 统计范围终点（毫秒，含）；缺省为不设上限。 */
    fun rangeTo(args: Map<*, *>?): Long = longArg(args, "to", Long.MAX_VALUE)

    /**
     * Only a boolean true counts; a missing key, false or the string "true" all give false.
     */
    fun isClearAll(args: Map<*, *>?): Boolean = args?.get("all") == true

    override fun onDestroy() {
        // Cancelled before super so every coroutine this activity launched stops, including export
        // or import work still on the IO dispatcher.
        scope.cancel()
        super.onDestroy()
    }

    /** 只保存 Dart 端监听时给出的 EventSink。 */
    private class SinkHolder(private val onSink: (EventChannel.EventSink?) -> Unit) : EventChannel.StreamHandler {
        /**
         * onSink receives the sink on listen and null on cancel, so the owner's field shows
         * whether Dart is listening.
         */
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) = onSink(events)
        override fun onCancel(arguments: Any?) = onSink(null)
    }

    companion object {
        const val CHANNEL = "com.calraro/footprint"
        const val LOCATION_CHANNEL = "com.calraro/location"
        const val STATUS_CHANNEL = "com.calraro/tracking_status"
        const val SYNC_PROGRESS_CHANNEL = "com.calraro/sync_progress"
        const val UPDATE_PROGRESS_CHANNEL = "com.calraro/update_progress"
        const val MAP_VIEW_TYPE = "com.calraro/amap"
        /**
         * Request codes only need to be non-negative, so startActivityForResult delivers a result,
         * and distinct from each other.
         */
        private const val REQUEST_EXPORT = 4101
        private const val REQUEST_IMPORT = 4102
    }
}
