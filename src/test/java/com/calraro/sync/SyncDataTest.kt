/*
 * Tests the data side of sync: full upload and download with their progress events, footprints
 * changed while logged out, track points queued while the server is down, a corrupt queue file,
 * the 20,000-point queue cap and location-quality reports. Fixtures record one footprint with
 * points one second apart from a fixed session time. Results are checked on the server through
 * serverData and api from SyncAccountTest, and locally through queue files in filesDir and
 * ServerSync counters. The last test runs its own JDK HttpServer and uses two latches to hold the
 * first quality request open while a second report arrives.
 */
package com.calraro.sync

import com.calraro.AppTest
import com.calraro.FootprintApplication
import com.calraro.StubServer
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.remote.ServerSync
import com.calraro.utils.PreferenceManager
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncDataTest : AppTest() {
    private val gson = Gson()
    /**
     * Milliseconds; serves as both the sessionId and the base timestamp of every fixture point.
     */
    private val session = 1_765_000_000_000L

    private fun json(value: Any?): Map<*, *> = gson.fromJson(value as String, Map::class.java)

    /**
     * Point i has longitude 120.0 + i·1e-5 and timestamp session + i·1000; for example, points(5,
     * from = 19_998) covers indices 19_998 to 20_002.
     */
    private fun points(n: Int, from: Int = 0) =
        (from until from + n).map { TrackPointEntity(latitude = 30.0, longitude = 120.0 + it * 1e-5, timestamp = session + it * 1000L, sessionId = session) }

    /** A recorded footprint with its points, as the tracking service leaves them. */
    private fun recordLocally(title: String, count: Int) {
        // happenedAt equals the session value the points are saved under.
        host.call("saveEntry", """{"title":"$title","location":"30.0, 120.0","happenedOn":"2026-12-01","happenedAt":$session}""")
        val repository = (host.activity.application as FootprintApplication).repository
        // Points go straight into the repository, bypassing the upload path.
        runBlocking { points(count).forEach { repository.saveTrackPointRaw(it.latitude, it.longitude, 0.0, 5f, 1f, it.timestamp, null, session) } }
    }

    private fun items(data: Map<*, *>, key: String) = data[key] as List<*>

    @Test
    fun fullUploadSendsGzipOrThePlainResendWithProgress() {
        recordLocally("湖边", 3)
        // The same test runs twice: once against a default server and once against one started
        // with --no-gzip.
        for (args in listOf(arrayOf<String>(), arrayOf("--no-gzip"))) StubServer(*args).use { server ->
            host.call("syncLogin", login(server.url))
            val token = PreferenceManager(host.activity).serverToken
            // Seeds the server with a stale footprint, which the full upload must replace.
            api("PUT", "${server.url}/api/sync/footprints", token, """{"footprints":[{"id":99,"title":"stale"}]}""")
            val progress = host.listen("com.calraro/sync_progress")
            assertEquals(true, host.call("syncUploadFull").value)
            // Progress events arrive on the looper, so the test pumps until an upload event
            // reports done equal to total.
            host.pumpUntil(5_000) { progress.any { json(it)["phase"] == "upload" && json(it)["done"] == json(it)["total"] } }
            val last = json(progress.last { json(it)["phase"] == "upload" })
            assertTrue((last["total"] as Double) > 0 && last["done"] == last["total"])
            val data = serverData(server.url)
            // Only the local footprint remains, so the full upload replaced the server's list and
            // did not merge it.
            assertEquals(listOf("湖边"), items(data, "footprints").map { (it as Map<*, *>)["title"] })
            assertEquals(3, items(data, "trackPoints").size)
        }
    }

    @Test
    fun fullDownloadRestoresWhatWasUploaded() {
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            recordLocally("山顶", 4)
            assertEquals(true, host.call("syncUploadFull").value)
            // Waits for the automatic upload after saving to finish, so it cannot race the clear
            // below.
            host.pumpUntil(10_000) { ServerSync.pendingFootprintCount() == 0 }
            // Removes every local entry and point, leaving the download as the only source.
            host.call("clearLocalData", mapOf("all" to true))
            assertEquals("[]", host.call("getEntries").value)
            val progress = host.listen("com.calraro/sync_progress")
            assertEquals(true, host.call("syncDownloadFull").value)
            // syncDownloadFull has restored the entries by the time it returns true.
            assertTrue((host.call("getEntries").value as String).contains("山顶"))
            assertEquals(4, gson.fromJson(host.call("getTrackPoints", mapOf("sessionId" to session)).value as String, List::class.java).size)
            // Progress events can still be queued after the call returns, so the test pumps for
            // the restore phase before checking the download phase.
            host.pumpUntil(5_000) { progress.any { json(it)["phase"] == "restore" } }
            assertTrue(progress.any { json(it)["phase"] == "download" })
        }
    }

    @Test
    fun footprintsSavedAndDeletedLoggedOutReachTheServerAfterLogin() {
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            host.call("saveEntry", """{"title":"old","location":"30.0, 120.0","happenedOn":"2026-11-01"}""")
            assertTrue(host.pumpUntil(10_000) { items(serverData(server.url), "footprints").size == 1 })
            host.call("syncLogout")
            // The delete and the save below happen while logged out; the server must still hold
            // only "old" afterwards.
            host.call("deleteEntry", 1)
            host.call("saveEntry", """{"title":"new","location":"30.1, 120.1","happenedOn":"2026-12-01"}""")
            assertEquals(listOf("old"), items(serverData(server.url), "footprints").map { (it as Map<*, *>)["title"] })
            // Login sends both queued changes, leaving the server with "new" alone.
            host.call("syncLogin", login(server.url))
            assertTrue(host.pumpUntil(10_000) {
                items(serverData(server.url), "footprints").map { (it as Map<*, *>)["title"] } == listOf("new")
            })
        }
    }

    @Test
    fun pointsQueuedWhileTheServerIsDownReachItOnce() {
        val port = StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            server.url.substringAfterLast(':')
        }
        // Still logged in but with no server, so the three points are queued and a retry is
        // scheduled.
        runBlocking { ServerSync.uploadTrackPoints(points(3)) }
        assertTrue(ServerSync.pendingRetryScheduled.get())
        val retry = json(host.call("syncRetry").value)
        assertEquals(listOf(false, 3.0), listOf(retry["ok"], retry["pending"]))
        StubServer("--port", port).use { server ->
            // Login flushes the queue, and the retry right after runs alongside it.
            host.call("syncLogin", login(server.url))
            host.call("syncRetry")
            assertTrue(host.pumpUntil(10_000) { ServerSync.pendingCount() == 0 })
            // Exactly three points arrive, so the flush and the retry running together sent the
            // queue only once.
            assertEquals(3, items(serverData(server.url), "trackPoints").size)
        }
    }

    @Test
    fun syncRetrySendsTheQueueAndSetsACorruptOneAside() {
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            val queue = File(host.activity.filesDir, "pending_track_upload.json")
            // Invalid JSON in the queue file.
            queue.writeText("[{broken")
            // The unreadable queue counts as empty; it is renamed with a ".corrupt-" suffix and
            // its content kept, as the next lines check.
            assertEquals(0.0, json(host.call("syncRetry").value)["pending"])
            val aside = host.activity.filesDir.listFiles()!!.single { it.name.startsWith("pending_track_upload.json.corrupt-") }
            assertEquals("[{broken", aside.readText())
            // Once a valid queue is in place, the next retry sends it and leaves nothing pending.
            queue.writeText(gson.toJson(points(2)))
            val retry = json(host.call("syncRetry").value)
            assertEquals(true, retry["ok"])
            assertEquals(0.0, retry["pending"])
            assertEquals(2, items(serverData(server.url), "trackPoints").size)
        }
    }

    @Test
    fun queueKeepsTheNewest20000PointsAndCountsTheDropped() {
        runBlocking {
            ServerSync.uploadTrackPoints(points(19_998))
            // 19,998 + 5 = 20,003 points exceed the 20,000 cap by 3, so the three oldest (indices
            // 0 to 2) are dropped.
            ServerSync.uploadTrackPoints(points(5, from = 19_998))
        }
        val notice = json(host.call("noticeStatus").value)
        assertEquals(20_000.0, notice["pending"])
        assertEquals(3.0, notice["droppedPoints"])
        assertEquals(true, notice["droppedNoticePending"])
        assertFalse(ServerSync.pendingRetryScheduled.get()) // logged out: the next login sends them
        val queued = gson.fromJson(File(host.activity.filesDir, "pending_track_upload.json").readText(), Array<TrackPointEntity>::class.java)
        // The oldest kept point is index 3, whose timestamp is session + 3,000.
        assertEquals(session + 3_000L, queued.first().timestamp)
    }

    @Test
    fun qualityReportsWaitWhileLoggedOutAndAreSentOnceLoggedIn() {
        val queue = File(host.activity.filesDir, "pending_location_quality.json")
        // Logged out, so the report is only written to the queue file.
        ServerSync.reportLocationQuality(listOf(ServerSync.LocationQualityEvent(eventId = "e1", ts = session, accuracy = 8f)))
        assertTrue(queue.readText().contains("e1"))
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            // Refused with 401 once the server revoked the token: the reports stay queued.
            api("POST", "${server.url}/api/logout", PreferenceManager(host.activity).serverToken, "{}")
            // This report starts a flush with the revoked token.
            ServerSync.reportLocationQuality(listOf(ServerSync.LocationQualityEvent(eventId = "e2", ts = session + 1)))
            // The refused flush clears the token; the test waits for that first.
            assertTrue(host.pumpUntil(10_000) { PreferenceManager(host.activity).serverToken.isEmpty() })
            runBlocking { ServerSync.mutex.withLock { } } // the refused flush has finished
            assertTrue(queue.readText().let { it.contains("e1") && it.contains("e2") })
            host.call("syncLogin", login(server.url))
            // Once logged in, a new report flushes the whole queue, and the file is deleted when
            // it empties.
            ServerSync.reportLocationQuality(listOf(ServerSync.LocationQualityEvent(eventId = "e3", ts = session + 2)))
            assertTrue(host.pumpUntil(10_000) { !queue.exists() })
        }
    }

    @Test
    fun qualityReportedWhileASendIsUnderwayGoesInTheNextSend() {
        val bodies = Collections.synchronizedList(mutableListOf<String>())
        val firstArrived = CountDownLatch(1)
        val answerFirst = CountDownLatch(1)
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/quality") { exchange ->
            bodies += exchange.requestBody.bufferedReader().readText()
            firstArrived.countDown()
            // Holds the first request open, for at most ten seconds, until the second report has
            // been made.
            answerFirst.await(10, TimeUnit.SECONDS)
            // The content length of 2 matches the two-byte body "{}".
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        try {
            // Sets the URL and token directly, so reports are sent without a login.
            PreferenceManager(host.activity).apply { serverUrl = "http://127.0.0.1:${server.address.port}"; serverToken = "t1" }
            ServerSync.reportLocationQuality(listOf(ServerSync.LocationQualityEvent(eventId = "e1", ts = session)))
            assertTrue(firstArrived.await(10, TimeUnit.SECONDS))
            // Reported while the first send is still waiting for its answer.
            ServerSync.reportLocationQuality(listOf(ServerSync.LocationQualityEvent(eventId = "e2", ts = session + 1)))
            answerFirst.countDown()
            assertTrue(host.pumpUntil(10_000) { bodies.size == 2 })
            // The second request carries only e2: e1 was not resent and e2 did not join the send
            // already underway.
            assertTrue(bodies[1].contains("e2") && !bodies[1].contains("e1"))
        } finally {
            server.stop(0)
        }
    }
}
