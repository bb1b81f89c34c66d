/*
 * Replies to a Flutter method call with true to confirm a save.
 */
package com.calraro

import io.flutter.plugin.common.MethodChannel

private suspend fun replySaved(result: MethodChannel.Result) {
    result.success(true)
}
