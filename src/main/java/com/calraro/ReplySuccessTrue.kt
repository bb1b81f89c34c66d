/*
 * Logs out from the server on the IO dispatcher, then replies true to Flutter.
 */
package com.calraro

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replySuccessTrue(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) { logoutFromServer() }
    result.success(true)
}
