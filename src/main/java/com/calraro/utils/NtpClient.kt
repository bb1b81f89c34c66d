/*
 * Asks every server in a fixed NTP server list for the time over UDP at the same time, and returns
 * the clock offset from the answer with the smallest round-trip time, or null if no server gives a
 * usable reply. query starts one coroutine per server on the IO dispatcher. Each coroutine calls
 * queryServer, which sends a 48-byte client packet, checks the reply, and turns its timestamps
 * into milliseconds through readTimestampMs and readUInt32. Queries share no state.
 */
package com.calraro.utils

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 极简 SNTP 客户端：直接 UDP 问阿里云 / 国内 NTP 池要一次时间。
 */
object NtpClient {

    private const val TAG = "FootprintClock"
    private const val NTP_PORT = 123
    private const val PACKET_SIZE = 48
    private const val NTP_EPOCH_DIFF_SECONDS = 2208988800L

    // 国内 NTP 服务器列表
    private val SERVERS = listOf(
        "ntp.aliyun.com",
        "ntp1.aliyun.com",
        "ntp2.aliyun.com",
        "ntp.ntsc.ac.cn",   // 中国授时中心
        "cn.pool.ntp.org"
    )

    data class Result(
        val offsetMs: Long,   // 正数 = NTP 时间快于本机时间
        val rttMs: Long,
        val server: String
    )

    /** 并发问所有服务器，取 RTT 最小的结果。 */
    suspend fun query(timeoutMs: Long = 1800): Result? = withContext(Dispatchers.IO) {
        coroutineScope {
            val jobs = SERVERS.map { server ->
                async {
                    try {
                        // Any exception from one server, such as a timeout or a failed DNS lookup,
                        // becomes null, so one failure does not cancel the other queries.
                        queryServer(server, timeoutMs)
                    } catch (t: Throwable) {
                        Log.d(TAG, "NTP $server 查询失败: ${t.message}")
                        null
                    }
                }
            }
            // runCatching also drops servers whose await throws, and mapNotNull drops the null
            // results.
            val results = jobs.mapNotNull { runCatching { it.await() }.getOrNull() }
            if (results.isEmpty()) return@coroutineScope null

            // 其中 RTT 最小的那个往往精度最好
            results.minByOrNull { it.rttMs }
        }
    }

    /** 单次 NTP 查询，返回 offset + rtt。 */
    private fun queryServer(server: String, timeoutMs: Long): Result? {
        val request = ByteArray(PACKET_SIZE)
        // LI=0(无闰秒预告), VN=3, Mode=3(client)
        request[0] = 0x1B

        // The use block closes the socket on every path, including the early null returns.
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs.toInt()

            val addr = InetAddress.getByName(server)
            val t0Wall = System.currentTimeMillis()
            val t0Mono = android.os.SystemClock.elapsedRealtime()

            socket.send(DatagramPacket(request, request.size, addr, NTP_PORT))

            val response = ByteArray(PACKET_SIZE)
            val reply = DatagramPacket(response, response.size)
            socket.receive(reply)
            val t1Mono = android.os.SystemClock.elapsedRealtime()
            // The receive time comes from the monotonic clock, so a wall-clock jump during the
            // exchange cannot distort the result; 40 ms elapsed after t0Wall=1000 gives
            // t1Wall=1040.
            val t1Wall = t0Wall + (t1Mono - t0Mono)

            val buf = reply.data
            // Replies shorter than 48 bytes would leave the timestamp fields incomplete.
            if (reply.length < PACKET_SIZE) return null
            val mode = buf[0].toInt() and 0x07
            if (mode != 4 && mode != 5) return null   // 不是 server/broadcast 回包

            val stratum = buf[1].toInt() and 0xFF
            if (stratum == 0 || stratum > 15) return null   // KoD 或无效

            val t2 = readTimestampMs(buf, 32) ?: return null   // receive
            val t3 = readTimestampMs(buf, 40) ?: return null   // transmit

            // offset = ((t2 - t0) + (t3 - t1)) / 2，rtt = (t1 - t0) - (t3 - t2)
            val offset = ((t2 - t0Wall) + (t3 - t1Wall)) / 2.0
            // Example: t0=1000, t1=1040, t2=1510, t3=1512 gives rtt 40-2=38 and offset
            // (510+472)/2=491.
            val rtt = (t1Wall - t0Wall) - (t3 - t2)
            if (rtt < 0 || rtt > timeoutMs * 4) return null

            return Result(
                offsetMs = offset.roundToLong(),
                rttMs = rtt.roundToLong(),
                server = server
            )
        }
    }

    private fun readTimestampMs(buf: ByteArray, offset: Int): Double? {
        val seconds = readUInt32(buf, offset)
        val frac = readUInt32(buf, offset + 4)
        // An all-zero timestamp is treated as unset.
        if (seconds == 0L && frac == 0L) return null
        val unixSec = seconds - NTP_EPOCH_DIFF_SECONDS
        // 健壮性过滤：2020-01-01 之前也不是该是的
        if (unixSec < 1577836800L) return null
        // The fraction counts units of 1/2^32 second, so a fraction of 2^31 adds 500 ms.
        return unixSec * 1000.0 + (frac * 1000.0 / 4294967296.0)
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so the result is an unsigned value from 0
     * to 2^32-1.
     */
    private fun readUInt32(buf: ByteArray, offset: Int): Long {
        return ((buf[offset].toLong() and 0xFF) shl 24) or
               ((buf[offset + 1].toLong() and 0xFF) shl 16) or
               ((buf[offset + 2].toLong() and 0xFF) shl 8) or
               (buf[offset + 3].toLong() and 0xFF)
    }
}
