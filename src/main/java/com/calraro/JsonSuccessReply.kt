/*
 * Sends an already-built JSON string back as a successful method-channel result.
 */
package com.calraro

import io.flutter.plugin.common.MethodChannel

internal class JsonSuccessReply(
    private val result: MethodChannel.Result,
    private val json: String,
) {
    fun run() {
        result.success(json)
    }
}
