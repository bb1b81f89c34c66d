/*
 * Restores a backup picked by URI into the repository while holding the server full-sync slot,
 * then reports the outcome to the activity's pending result on the main thread. The slot is
 * claimed first, a fresh temp directory is prepared, and the chosen reader is passed to
 * restoreFromStream. The slot and the temp directory are both released in finally.
 */
package com.calraro

import android.net.Uri
import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.service.LocationTrackingService
import com.calraro.utils.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导入备份任务：ZIP 备份先解压到临时目录再读取 backup_data.json，否则直接按 JSON 读取。
 */
class ImportBackupTask(
    private val activity: MainActivity,
    private val uri: Uri,
    private val tempDir: File,
    private val repository: FootprintRepository
) {

    suspend fun importBackup() {
        var fullSyncStarted = false
        try {
            ServerSync.beginFullSync()
            // Set only after beginFullSync returns, so if that call throws, finally skips
            // endFullSync and the catch can blame a sync already running.
            fullSyncStarted = true
            if (tempDir.exists()) {
                deleteTempDir()
            }
            tempDir.mkdirs()

            // 尝试作为 ZIP 解压
            var isZip = false
            try {
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    FileUtils.unzip(input, tempDir)
                    // A non-ZIP stream leaves tempDir empty, so an empty directory or a thrown
                    // exception both mean plain JSON.
                    isZip = tempDir.listFiles()?.isNotEmpty() == true
                }
            } catch (_: Exception) {
                isZip = false
            }

            // 读取数据文件
            val dataInput = if (isZip) {
                val jsonFile = File(tempDir, "backup_data.json")
                if (jsonFile.exists()) {
                    InputStreamReader(FileInputStream(jsonFile), StandardCharsets.UTF_8)
                } else {
                    // A ZIP without backup_data.json falls back to reading the raw URI as JSON.
                    activity.contentResolver.openInputStream(uri)
                        ?.let { InputStreamReader(it, StandardCharsets.UTF_8) }
                        ?: throw Exception("无法读取文件")
                }
            } else {
                activity.contentResolver.openInputStream(uri)
                    ?.let { InputStreamReader(it, StandardCharsets.UTF_8) }
                    ?: throw Exception("无法读取文件")
            }

            // use closes the reader and its stream even when the restore throws.
            dataInput.use { reader -> repository.restoreFromStream(reader) }

            LocationTrackingService.refreshPathFromDatabase()
            withContext(Dispatchers.Main) {
                activity.finishPendingResult { it.success(true) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If beginFullSync failed while a sync is running, the user is asked to wait;
            // otherwise the exception message is shown.
            val resultMessage = if (!fullSyncStarted && ServerSync.isFullSyncRunning) {
                "正在和服务器同步全量数据，请等同步结束后再导入"
            } else {
                e.message ?: "导入失败"
            }
            withContext(Dispatchers.Main) {
                activity.finishPendingResult {
                    it.error("IMPORT_FAILED", resultMessage, null)
                }
            }
        } finally {
            if (fullSyncStarted) {
                ServerSync.endFullSync()
            }
            // Runs on success and on failure, so extracted files never outlive the import.
            deleteTempDir()
        }
    }

    private fun deleteTempDir() {
        FileUtils.deleteRecursively(tempDir)
    }
}
