/*
 * Runs a full upload from the database on the IO dispatcher inside a begin/end full-sync pair, and
 * answers Flutter with true or SYNC_UPLOAD_FAILED.
 */
package com.calraro

import com.calraro.data.remote.ServerSync

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runFullUpload(result: MethodChannel.Result) {
    // Set only after beginFullSync succeeds, so a failed begin is never paired with an end.
    var began = false
    try {
        ServerSync.beginFullSync()
        began = true
        withContext(Dispatchers.IO) {
            uploadFullWithProgress()
        }
        result.success(true)
    } catch (e: Exception) {
        result.error("SYNC_UPLOAD_FAILED", e.message ?: "上传失败", null)
    } finally {
        if (began) {
            ServerSync.endFullSync()
        }
    }
}
