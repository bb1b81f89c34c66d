/*
 * Adapts an okio BufferedSink to java.io.OutputStream, forwarding single bytes, byte ranges and
 * flushes directly to the sink.
 */
package com.calraro.data.remote

import okio.BufferedSink

/** 将 BufferedSink 包装成 OutputStream 供 GZIPOutputStream 使用。 */
private class GzipSinkOutputStream(private val sink: BufferedSink) : java.io.OutputStream() {
    override fun write(b: Int) { sink.writeByte(b) }
    override fun write(b: ByteArray, off: Int, len: Int) { sink.write(b, off, len) }
    override fun flush() { sink.flush() }
}
