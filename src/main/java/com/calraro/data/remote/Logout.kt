/*
 * Logs out by posting the stored token to the server, then clears the token locally; failed
 * requests may be queued for resending.
 */
package com.calraro.data.remote

import android.util.Log

fun ServerSync.logout() {
    // Trailing slashes are trimmed so a URL ending in "/" still yields ".../api/logout" rather
    // than a double slash.
    val url = if (ServerSync.isReady()) ServerSync.prefs.serverUrl.trimEnd('/') else ""
    val token = if (ServerSync.isReady()) ServerSync.prefs.serverToken else ""
    if (ServerSync.isReady() && url.isNotBlank() && token.isNotBlank()) {
        try {
            ServerSync.execute("POST", "$url/api/logout", "{}", token)
        } catch (e: ServerSync.ApiException) {
            // API errors whose status is in LOGOUT_DROP_STATUS are only logged; any other status
            // is queued for retry.
            if (e.status !in ServerSync.LOGOUT_DROP_STATUS) {
                ServerSync.queuePendingLogout(url, token)
            }
            Log.w("FootprintSync", "logout 请求失败: ${e.message}")
        } catch (e: Exception) {
            ServerSync.queuePendingLogout(url, token)
            Log.w("FootprintSync", "logout 请求失败（已排队补发）: ${e.message}")
        }
    }
    // The token is cleared whether the request succeeded, failed or was never sent.
    if (ServerSync.isReady()) {
        ServerSync.prefs.serverToken = ""
    }
}
