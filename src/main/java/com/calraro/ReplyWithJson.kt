package com.calraro

import io.flutter.plugin.common.MethodChannel

/**
 * Sends a ready JSON string as the channel's success value.
 */
class ReplyWithJson(
    private val result: MethodChannel.Result,
    private val json: String,
) {
    suspend fun execute() {
        result.success(json)
    }
}
