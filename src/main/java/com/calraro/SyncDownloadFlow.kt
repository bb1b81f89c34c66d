/*
 * Runs a full download from the server inside a begin/end full-sync pair: fetches a file on the IO
 * dispatcher, restores it into the repository, refreshes the tracking path, then answers Flutter
 * with true or SYNC_DOWNLOAD_FAILED.
 */
package com.calraro

import android.util.Log

import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService

import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runFullDownload(
    result: MethodChannel.Result,
    repository: FootprintRepository,
) {
    // began makes sure endFullSync runs only after beginFullSync has returned without throwing.
    var began = false
    var file: File? = null
    try {
        ServerSync.beginFullSync()
        began = true
        val downloaded = withContext(Dispatchers.IO) {
            downloadFullWithProgress()
        }
        // Held outside the try block so that finally can delete the file even when the restore
        // fails.
        file = downloaded
        val restored = withContext(Dispatchers.IO) {
            restoreFromFile(downloaded, repository)
        }
        Log.i(
            "Footprint",
            "从服务器恢复完成：新增足迹 ${restored.footprints}，轨迹点 ${restored.trackPoints}，合成 ${restored.synthesized}"
        )
        LocationTrackingService.refreshPathFromDatabase()
        result.success(true)
    } catch (e: Exception) {
        Log.e("Footprint", "syncDownloadFull 失败", e)
        result.error("SYNC_DOWNLOAD_FAILED", e.message ?: "下载失败", null)
    } finally {
        file?.delete()
        if (began) {
            ServerSync.endFullSync()
        }
    }
}
