/*
 * Runs the update check with the saved server URL and the activity's two API paths, without
 * switching dispatchers.
 */
package com.calraro

import com.calraro.data.remote.AppUpdater
import com.calraro.utils.PreferenceManager

internal suspend fun fetchUpdateInfo(
    prefs: PreferenceManager,
    activity: MainActivity
): AppUpdater.UpdateInfo? {
    return AppUpdater.check(prefs.serverUrl, activity.updateApiPaths.first, activity.updateApiPaths.second)
}
