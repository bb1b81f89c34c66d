/*
 * Exports a full backup while holding ServerSync's full-sync slot. The repository's JSON is
 * written into a freshly cleared temp directory, and that directory is zipped into the user-chosen
 * Uri. Success or failure goes to the pending result on the main thread. The finally block
 * releases the slot only if it was taken, and it always deletes the temp directory.
 */
package com.calraro

import android.net.Uri
import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.utils.FileUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.exportFullBackup(tempDir: File, uri: Uri, repository: FootprintRepository) {
    var started = false
    try {
        try {
            // Any exception from beginFullSync is reported as SYNC_RUNNING, and the export stops.
            started = try {
                ServerSync.beginFullSync()
                true
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    finishPendingResult { r -> r.error("SYNC_RUNNING", "正在和服务器同步全量数据，请等同步结束后再导出", null) }
                }
                false
            }
            // Returning here still runs the finally block, which skips endFullSync but deletes
            // tempDir.
            if (!started) return

            // Clearing old contents keeps the zip limited to this run's backup_data.json.
            if (tempDir.exists()) FileUtils.deleteRecursively(tempDir)
            tempDir.mkdirs()

            val jsonFile = File(tempDir, "backup_data.json")
            // Stream the backup JSON straight to disk.
            BufferedOutputStream(FileOutputStream(jsonFile), 8192).use { out ->
                repository.writeBackupJson(out)
            }

            // A null stream becomes an exception, which the outer catch reports as EXPORT_FAILED.
            contentResolver.openOutputStream(uri)?.use { output ->
                FileUtils.zipDirectory(tempDir, output)
            } ?: throw IllegalStateException("无法写入所选位置，请换一个目录重试")

            withContext(Dispatchers.Main) {
                finishPendingResult { r -> r.success(true) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                finishPendingResult { r -> r.error("EXPORT_FAILED", e.message ?: "导出失败", null) }
            }
        }
    } finally {
        if (started) ServerSync.endFullSync()
        FileUtils.deleteRecursively(tempDir)
    }
}
