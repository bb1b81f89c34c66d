/*
 * Runs ServerSync.logout on the IO dispatcher, so the caller's thread stays free while it runs.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.logout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程调用服务器登出。
 */
suspend fun logoutFromServer() {
    withContext(Dispatchers.IO) {
        ServerSync.logout()
    }
}
