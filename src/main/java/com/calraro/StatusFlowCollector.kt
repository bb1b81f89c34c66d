/*
 * Collects a Boolean flow but ignores each value, and on every emission asks its owner to resend
 * the complete current status to the sink.
 */
package com.calraro

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 每收到一次布尔状态变化，就经 [EventStreamHandler.pushStatus] 把当前状态重新推送到 Flutter。
 */
internal class StatusFlowCollector(
    private val owner: EventStreamHandler,
    private val events: EventChannel.EventSink
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner.pushStatus(events)
    }
}
