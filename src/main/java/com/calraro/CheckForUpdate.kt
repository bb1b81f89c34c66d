/*
 * Answers a Flutter method call with the app's update status as one JSON object. It combines the
 * installed version with the result of an update check against the saved server URL.
 */
package com.calraro

import com.calraro.data.remote.AppUpdater
import com.calraro.utils.PreferenceManager

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(activity: MainActivity, result: MethodChannel.Result) {
    val prefs = PreferenceManager(activity)
    val current = AppUpdater.currentVersion(activity)
    // The server check runs on the IO dispatcher. A null result is reported as reachable false.
    val info = withContext(Dispatchers.IO) {
        AppUpdater.check(prefs.serverUrl, activity.updateApiPaths.first, activity.updateApiPaths.second)
    }
    // Missing update fields become 0 or empty strings, so the JSON keeps the same keys whether or
    // not the server answered.
    activity.run { result.success(gson.toJson(mapOf(
        "configured" to prefs.serverUrl.isNotBlank(),
        "reachable" to (info != null),
        "currentVersionCode" to current.versionCode,
        "currentVersionName" to current.versionName,
        "available" to (info?.available == true),
        "versionCode" to (info?.versionCode ?: 0L),
        "versionName" to (info?.versionName ?: ""),
        "size" to (info?.size ?: 0L),
        "sha256" to (info?.sha256 ?: ""),
        "downloadPath" to (info?.downloadPath ?: "")
    ))) }
}
