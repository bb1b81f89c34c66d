/*
 * Verifies the server session and gathers login, sync-queue and last-sync state on the IO
 * dispatcher, then replies to Flutter with one JSON string of these fields.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.verifySession
import com.calraro.utils.PreferenceManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replySessionStatus(result: MethodChannel.Result, activity: MainActivity, prefs: PreferenceManager) {
    val data = withContext(Dispatchers.IO) {
        // verifySession runs once before the map is built, so loggedIn and session come from the
        // same state, and loggedIn is true only for VALID.
        val sessionState = ServerSync.verifySession()
        mapOf(
            "loggedIn" to (sessionState == ServerSync.SessionState.VALID),
            "session" to sessionState.name,
            "hasToken" to prefs.serverToken.isNotBlank(),
            "serverUrl" to prefs.serverUrl,
            "username" to prefs.serverUsername,
            "pending" to ServerSync.pendingCount().coerceAtLeast(0),
            "pendingFootprints" to ServerSync.pendingFootprintCount().coerceAtLeast(0),
            "pendingDeletes" to ServerSync.pendingDeleteCount().coerceAtLeast(0),
            "lastSyncAt" to prefs.lastSyncAt,
            "lastSyncOk" to prefs.lastSyncOk,
            "lastSyncError" to prefs.lastSyncError,
            "sessionExpired" to prefs.sessionExpiredAt,
            "droppedPoints" to prefs.droppedPoints,
            "droppedFootprints" to prefs.droppedFootprints
        )
    }
    result.success(activity.gson.toJson(data))
}
