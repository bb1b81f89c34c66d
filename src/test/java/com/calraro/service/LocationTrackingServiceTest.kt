/*
 * Runs whole recording sessions through MainActivity's channel against a stub server, feeding GPS
 * fixes through the host. It checks the service's static state flows, the stored footprints and
 * points, the preferences, channel events and what reached the server. start() opens a session and
 * waits for its footprint entry, walk() feeds fixes about 11.1 m apart, and stopAndWait() stops
 * and waits for the whole stop. Results are therefore read only after the service's background
 * work is done. Most tests log in first so uploads and enrichment have a server; two tests rebuild
 * or keep the service to see how a session survives.
 */
package com.calraro.service

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.calraro.AppTest
import com.calraro.StubServer
import com.calraro.data.remote.ServerSync
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Recording through MainActivity's channel, GPS fixes fed as the device would; 杭州市 of stubs/server/cities.json. */
class LocationTrackingServiceTest : AppTest() {
    private val gson = Gson()
    /**
     * The running service instance, or null when the host holds no service.
     */
    private val service get() = host.service?.get()

    /**
     * A null error code means the login succeeded; its token is later used to read back uploads.
     */
    private fun login(server: StubServer) = assertNull(
        host.call("syncLogin", mapOf("serverUrl" to server.url, "username" to "demo", "password" to "demo123")).code
    )

    /** Starts recording and waits until the session's footprint entry exists; returns the session key. */
    private fun start(): Long {
        assertEquals(true, host.call("startTracking").value)
        // The entry id is set asynchronously after startTracking answers, hence the wait. The
        // session key returned is the service's static sessionStartTime.
        assertTrue("session opened", host.pumpUntil(30_000) { (service?.activeEntryId ?: 0L) > 0L })
        return LocationTrackingService.sessionStartTime
    }

    /** Fixes walking north from 杭州市, 0.0001° (≈11.1 m) apart. */
    private fun walk(from: Int, count: Int, accuracy: Float = 5f) =
        repeat(count) { host.gps(30.2741 + (from + it) * 1e-4, 120.1551, accuracy) }

    private fun entries(): List<Map<String, Any?>> =
        gson.fromJson<List<Map<String, Any?>>>(host.call("getEntries").value as String, List::class.java)

    private fun points(session: Long): List<Map<String, Any?>> = gson.fromJson<List<Map<String, Any?>>>(
        host.call("getTrackPoints", mapOf("sessionId" to session)).value as String, List::class.java
    )

    private fun stopAndWait(): TrackingStopResult {
        assertEquals(true, host.call("stopTracking").value)
        // Waits for the whole stop, upload included: a stop cancelled by the test's end publishes a late failure.
        assertTrue(host.pumpUntil(30_000) {
            LocationTrackingService._lastStopResult.value != null && LocationTrackingService.closingSession == 0L
        })
        return LocationTrackingService._lastStopResult.value!!
    }

    /** Waits until enrichment and the first weather sample have written the entry, so the stop does not race them. */
    private fun awaitEnriched(): Map<String, Any?> {
        var entry: Map<String, Any?>? = null
        // The single entry is read again on every pump until both address and weather are filled.
        assertTrue(host.pumpUntil(30_000) { entry = entries().single(); entry!!["address"] != null && entry!!["weather"] != null })
        return entry!!
    }

    @Test
    fun startOpensSessionRecordsFixesAndUploadsPoints() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        val locations = host.listen("com.calraro/location")
        val session = start()
        assertTrue(session > 0L)
        // The session key equals the new entry's happenedAt.
        assertEquals(session, (entries().single()["happenedAt"] as Number).toLong())
        val prefs = host.activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE)
        // The preferences record the running session; the process-death test relies on them to
        // resume it.
        assertTrue(prefs.getBoolean("is_tracking", false))
        assertEquals(session, prefs.getLong("session_start", 0L))
        assertEquals(service!!.activeEntryId, prefs.getLong("footprint_entry_id", 0L))

        walk(0, 9)
        val path = LocationTrackingService.trackingPath.value
        // walk(0, 9) places fix i at 30.2741 + i × 0.0001, so the last one is at 30.2749. That fix
        // is also the current and display location and the latest event on the location channel.
        assertEquals(9, path.size)
        assertEquals(30.2741 + 8e-4, path.last().latitude, 1e-9)
        assertEquals(path.last(), LocationTrackingService.currentLocation.value)
        assertEquals(path.last(), LocationTrackingService.displayLocation.value)
        assertTrue(locations.last().toString(), locations.last().toString().contains("30.2749"))
        assertEquals("a batch is written only when full", 0, points(session).size)

        walk(9, 1)
        // The tenth fix fills the batch of 10, which is then written and uploaded under the
        // session key.
        assertTrue(host.pumpUntil(10_000) { points(session).size == 10 })
        assertTrue("uploaded", host.pumpUntil(10_000) { serverTrackPoints(server).size == 10 })
        assertTrue(serverTrackPoints(server).all { (it["sessionId"] as Number).toLong() == session })
    }

    @Test
    fun fixesWhilePausedAddNoPointsAndNoDistance() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        val session = start()
        walk(0, 2)
        // Fixes during the pause move currentLocation but are not added to the path; fix 51 sits
        // at 30.2741 + 0.0051.
        assertEquals(true, host.call("pauseTracking").value)
        assertTrue(LocationTrackingService.isPaused.value)
        walk(50, 2)
        assertEquals(2, LocationTrackingService.trackingPath.value.size)
        assertEquals(30.2741 + 51e-4, LocationTrackingService.currentLocation.value!!.latitude, 1e-9)
        assertEquals(true, host.call("resumeTracking").value)
        assertFalse(LocationTrackingService.isPaused.value)
        // After resuming, fixes 60 and 61 add the second leg. The jump from fix 1 to fix 60 is not
        // counted.
        walk(60, 2)
        awaitEnriched()
        val result = stopAndWait()
        assertEquals(4, result.pointCount)
        assertEquals("two legs of 11.1 m, none across the pause", 0.0222, result.distanceKm, 0.001)
        assertEquals(4, points(session).size)
    }

    @Test
    fun stopSavesTheSessionAsFootprintAndStopsTheService() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        val status = host.listen("com.calraro/tracking_status")
        val session = start()
        // The fragment the status JSON must contain while recording, naming the session and the
        // entry.
        val recording = "\"tracking\":true,\"paused\":false,\"sessionStart\":$session,\"entryId\":${service!!.activeEntryId}"
        assertTrue("status names the new entry", host.pumpUntil(5_000) { status.any { it.toString().contains(recording) } })
        walk(0, 3)
        awaitEnriched()
        val result = stopAndWait()
        assertEquals(session, result.sessionStart)
        assertTrue(result.saved)
        assertEquals(3, result.pointCount)
        // 3 fixes make 2 legs of 11.1 m each.
        assertEquals(0.0222, result.distanceKm, 0.001)
        val entry = entries().single()
        assertEquals(0.0222, (entry["distanceKm"] as Number).toDouble(), 0.001)
        // The entry's position is the last fix's, 30.2741 + 2 × 0.0001.
        assertEquals(30.2743, (entry["latitude"] as Number).toDouble(), 1e-9)
        assertEquals(120.1551, (entry["longitude"] as Number).toDouble(), 1e-9)
        // Stopping the recording also stops the service.
        assertTrue("service stopped", host.pumpUntil(5_000) { host.service == null })
        assertFalse(LocationTrackingService.isServiceAlive())
        assertFalse(LocationTrackingService.isTracking.value)
        assertEquals(3, points(session).size)
        assertFalse(host.activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE).getBoolean("is_tracking", false))
        val last = status.last().toString()
        // The last status reports the stop with the session and a saved result.
        assertTrue(last, last.contains("\"tracking\":false") && last.contains("\"sessionStart\":$session") &&
            last.contains("\"saved\":true"))
    }

    @Test
    fun restartAfterProcessDeathResumesTheSession() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        val session = start()
        walk(0, 10)
        assertTrue(host.pumpUntil(10_000) { points(session).size == 10 })
        // The process dies mid-recording: no stop, the service's memory is gone.
        host.service!!.destroy()
        // Dropping the service and resetting its state imitates the process dying. The fresh
        // service below is started the way the system would restart it.
        host.service = null
        resetTrackingService()
        host.service = Robolectric.buildService(LocationTrackingService::class.java, null).create().startCommand(0, 1)
        // The new service reloads the session and its 10 stored points without any start call.
        assertTrue(host.pumpUntil(30_000) { LocationTrackingService.trackingPath.value.size == 10 })
        assertTrue(LocationTrackingService.isTracking.value)
        assertEquals(session, LocationTrackingService.sessionStartTime)
        walk(10, 1)
        assertEquals(11, LocationTrackingService.trackingPath.value.size)
        awaitEnriched()
        val result = stopAndWait()
        assertEquals(session, result.sessionStart)
        assertEquals(11, result.pointCount)
        // 11 points make 10 legs of 11.1 m, about 0.111 km.
        assertEquals("distance of the reloaded path counts", 0.111, result.distanceKm, 0.002)
        // The resumed session creates no second entry.
        assertEquals(1, entries().size)
    }

    @Test
    fun screenOffStopsAndSavesButKeepsTheServiceAlive() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        val session = start()
        walk(0, 2)
        awaitEnriched()
        // A screen-off broadcast ends the recording like a stop does.
        host.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(host.pumpUntil(30_000) { LocationTrackingService._lastStopResult.value != null })
        assertEquals(session, LocationTrackingService._lastStopResult.value!!.sessionStart)
        val prefs = host.activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE)
        assertTrue(host.pumpUntil(5_000) { !prefs.getBoolean("is_tracking", false) })
        // Pumps on a little so that a late shutdown would show. The service must stay alive and
        // must not be in its sleepStopping state.
        host.pump(200)
        assertNotNull("service kept", host.service)
        assertTrue(LocationTrackingService.isServiceAlive())
        assertFalse(service!!.sleepStopping)
        assertFalse(LocationTrackingService.isTracking.value)
        // Two fixes make one leg of 11.1 m.
        assertEquals(0.0111, (entries().single()["distanceKm"] as Number).toDouble(), 0.001)
    }

    @Test
    fun weatherSamplesAndEnrichmentFillTheRecordedFootprint() = StubServer("--user", "demo:demo123").use { server ->
        login(server)
        start()
        walk(0, 1)
        val entry = awaitEnriched()
        // Location, address and the first weather sample all come from the stub's answer for 杭州市.
        assertEquals("杭州市", entry["location"])
        assertEquals("杭州市附近", entry["address"])
        assertEquals("雨", entry["weather"])
        assertEquals(20.0, (entry["temperature"] as Number).toDouble(), 1e-9)
        // Enrichment may fill the entry before the first sample ends; wait until that sample is done.
        val lastSample = LocationTrackingService::class.java.getDeclaredField("lastWeatherSampleAt").apply { isAccessible = true }
        assertTrue(host.pumpUntil(10_000) { service!!.weatherSamplingSession.get() == 0L && lastSample.getLong(service) > 0L })
        // Ten minutes on (the app's clock is the wall clock, so the last sample is moved back instead), near
        // 上海市 (21°): the next sample keeps the weather and averages the temperature.
        lastSample.setLong(service, lastSample.getLong(service) - 10 * 60_000L)
        host.gps(31.2304, 121.4737, 5f)
        // The temperature becomes the mean of the two samples, (20 + 21) / 2 = 20.5.
        assertTrue(host.pumpUntil(10_000) { (entries().single()["temperature"] as Number).toDouble() == 20.5 })
        assertEquals("雨", entries().single()["weather"])
    }

    @Test
    fun everyFixIsReportedAsLocationQuality() {
        // The server goes away once the session is open, so the reports stay in the local queue.
        val session = StubServer("--user", "demo:demo123").use { server -> login(server); start() }
        walk(0, 1)
        // The 80 m fix is refused for low accuracy, so only the first fix joins the path, yet both
        // fixes are reported.
        walk(1, 1, accuracy = 80f)
        assertEquals(1, LocationTrackingService.trackingPath.value.size)
        stopAndWait()
        // With the server gone, the reports stay queued in this file, each with its accepted flag,
        // reason and session.
        val queued = gson.fromJson<List<Map<String, Any?>>>(
            File(host.activity.filesDir, "pending_location_quality.json").readText(), List::class.java
        )
        assertEquals(listOf(true to "ok", false to "low_accuracy"), queued.map { it["accepted"] to it["reason"] })
        assertTrue(queued.all { (it["sessionId"] as Number).toLong() == session })
    }

    @Test
    fun withoutTimeBaseTheServiceStopsInsteadOfRecording() {
        // A stop while the service waits for the time base ends it at once.
        assertEquals(true, host.call("startTracking").value)
        assertNotNull(host.service)
        assertEquals(true, host.call("stopTracking").value)
        assertTrue(host.pumpUntil(5_000) { host.service == null })
        // No server and no NTP: the wait gives up after TIME_BASE_WAIT_TIMEOUT_MS and the service stops.
        val started = SystemClock.elapsedRealtime()
        assertEquals(true, host.call("startTracking").value)
        // Allows 15 s beyond the timeout for the stop itself.
        assertTrue(host.pumpUntil(LocationTrackingService.TIME_BASE_WAIT_TIMEOUT_MS + 15_000) { host.service == null })
        assertTrue(SystemClock.elapsedRealtime() - started >= LocationTrackingService.TIME_BASE_WAIT_TIMEOUT_MS)
        assertFalse(LocationTrackingService.isTracking.value)
        // No entry was created, so the list is an empty JSON array.
        assertEquals("[]", host.call("getEntries").value)
        assertFalse(host.activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE).getBoolean("is_tracking", false))
    }

    private fun serverTrackPoints(server: StubServer): List<Map<String, Any?>> {
        // Reads back what the server holds: a GET of /api/sync with the stored login token, taking
        // the trackPoints array of the response.
        val conn = URL("${server.url}/api/sync").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer ${ServerSync.prefs.serverToken}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        @Suppress("UNCHECKED_CAST")
        return (gson.fromJson(body, Map::class.java)["trackPoints"] as List<Map<String, Any?>>)
    }
}
