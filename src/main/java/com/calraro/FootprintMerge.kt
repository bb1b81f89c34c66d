/*
 * Merges duplicate footprints on the IO dispatcher and replies to the Flutter method call with a
 * map of counts and upload flags. When the merge formed any groups, it deletes each removed entry
 * remotely and then uploads the whole database, between beginFullSync and endFullSync. Once the
 * merge has finished, an upload failure is reported inside the success map as uploadError. Only a
 * failure before that point produces MERGE_FAILED.
 */
package com.calraro

import android.content.Context
import android.util.Log
import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.deleteRemoteFootprint
import com.calraro.data.repository.FootprintRepository
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 合并重复足迹；合并后删除远端被移除的足迹，并全量上传。
 * 合并成功但上传出错时仍返回合并结果，并附带 uploadError。
 */
internal suspend fun MainActivity.runFootprintMerge(
    result: MethodChannel.Result,
    repository: FootprintRepository
) {
    // These locals copy the merge counts so that the outer catch can still report them if a later
    // step throws.
    var mergeDone = false
    var groups = 0
    var removed = 0
    var migratedPoints = 0
    var uploadError: String? = null
    try {
        // This id is passed to the merge and is 0 when the preference has never been set.
        val activeId = getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE).getLong("footprint_entry_id", 0L)
        val merge = withContext(Dispatchers.IO) {
            repository.mergeDuplicateFootprints(activeId)
        }
        groups = merge.groups
        removed = merge.removed
        migratedPoints = merge.migratedPoints
        mergeDone = true

        var uploaded = false
        var syncPending = false
        // With zero groups nothing is uploaded, so the reply has uploaded=false and
        // syncPending=false.
        if (merge.groups > 0) {
            var fullSyncStarted = false
            try {
                ServerSync.beginFullSync()
                // This is set only after beginFullSync returns, so the finally block calls
                // endFullSync only for a sync that actually began.
                fullSyncStarted = true
                uploaded = withContext(Dispatchers.IO) {
                    // Any error here yields uploaded=false and its message as uploadError. It is
                    // not rethrown, so only beginFullSync can reach the 409 handler.
                    try {
                        merge.removedEntries.forEach { (entryId, userId) ->
                            ServerSync.deleteRemoteFootprint(entryId, userId)
                        }
                        ServerSync.uploadFullFromDb()
                        true
                    } catch (e: Exception) {
                        Log.w("FootprintSync", "合并后上传失败: ${e.message}")
                        uploadError = e.message ?: "上传失败"
                        false
                    }
                }
            } catch (e: ServerSync.ApiException) {
                // 409：全量同步正在进行，上传推迟
                if (e.status != 409) throw e
                Log.i("FootprintSync", "合并已完成，上传推迟：全量同步正在进行中")
                syncPending = true
            } finally {
                if (fullSyncStarted) ServerSync.endFullSync()
            }
        }

        // The uploadError key is added only when an error message was recorded.
        result.success(
            mapOf(
                "groups" to merge.groups,
                "removed" to merge.removed,
                "migratedPoints" to merge.migratedPoints,
                "uploaded" to uploaded,
                "syncPending" to syncPending
            ) + listOfNotNull(uploadError?.let { "uploadError" to it })
        )
    } catch (e: Exception) {
        // For example, beginFullSync failing with status 500 arrives here and still returns the
        // merge counts with uploaded=false.
        if (mergeDone) {
            Log.w("FootprintSync", "合并后上传失败: ${e.message}")
            result.success(
                mapOf(
                    "groups" to groups,
                    "removed" to removed,
                    "migratedPoints" to migratedPoints,
                    "uploaded" to false,
                    "syncPending" to false,
                    "uploadError" to (e.message ?: "上传失败")
                )
            )
        } else {
            result.error("MERGE_FAILED", e.message ?: "合并失败", null)
        }
    }
}
