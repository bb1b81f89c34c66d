/*
 * Downloads an app update. It first fetches the update info on the IO dispatcher and rejects the
 * call with UPDATE_UNAVAILABLE when no update exists. Otherwise it downloads the package while
 * streaming progress to the activity's update sink, then returns the saved file's absolute path.
 */
package com.calraro

import com.calraro.data.remote.AppUpdater
import com.calraro.utils.PreferenceManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateDownloadHandler(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        val prefs = PreferenceManager(activity)
        val updateInfo = withContext(Dispatchers.IO) {
            fetchUpdateInfo(prefs, activity)
        }

        if (updateInfo == null || !updateInfo.available) {
            // The message tells a blank server URL apart from a server that offers no package.
            val message = when {
                prefs.serverUrl.isBlank() -> "还没有配置服务器地址"
                else -> "服务器上没有可用的安装包"
            }
            result.error("UPDATE_UNAVAILABLE", message, null)
            return
        }

        try {
            val file = AppUpdater.download(
                activity,
                prefs.serverUrl,
                updateInfo,
            ) { loaded, total ->
                val payload = activity.gson.toJson(mapOf("loaded" to loaded, "total" to total))
                // Each progress tick is posted to the UI thread as JSON such as
                // {"loaded":512,"total":2048}. Nothing is sent while the sink is null.
                activity.runOnUiThread {
                    activity.updateSink?.success(payload)
                }
            }
            result.success(file.absolutePath)
        } catch (e: Exception) {
            // A null exception message falls back to a generic download-failed text.
            result.error("UPDATE_DOWNLOAD_FAILED", e.message ?: "下载失败", null)
        }
    }
}
