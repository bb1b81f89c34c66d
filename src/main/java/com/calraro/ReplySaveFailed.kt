/*
 * Replies to a Flutter call with error code SAVE_FAILED and the exception's message.
 */
package com.calraro

import io.flutter.plugin.common.MethodChannel

private fun replySaveFailed(result: MethodChannel.Result, e: Exception) {
    result.error("SAVE_FAILED", e.message, null)
}
