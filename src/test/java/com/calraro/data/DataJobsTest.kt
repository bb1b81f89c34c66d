/*
 * Drives the app's data jobs end to end. DataTestBase seeds footprints and raw track points
 * straight through the application's repository. Each DataJobsTest case then calls a method on the
 * host's channel (save, list, delete, track-point queries, heat cells, stats, clearing, merging,
 * backup export and import) and decodes the JSON string or map it answers. A footprint's
 * happenedAt also serves as the session key of its track points, so point(t0, ...) belongs to
 * fp(t0). Seeding runs blocking on the repository before the channel is called, so every read sees
 * the rows already written.
 */
package com.calraro.data

import com.calraro.AppTest
import com.calraro.FootprintApplication
import com.calraro.data.model.BackupJson
import com.calraro.data.model.FootprintEntry
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Seeds footprints and track points through the app's repository; reads back through the channel. */
abstract class DataTestBase : AppTest() {
    /**
     * Entries are decoded with the app's own backup Gson settings, so happenedOn and the other
     * entry fields parse as the app writes them.
     */
    val gson = BackupJson.gson
    val day: LocalDate = LocalDate.parse("2026-12-01")
    val t0 = day.toEpochDay() * 86_400_000L + 7_200_000L // 02:00 UTC that day
    /**
     * This is a getter, so each use takes the repository of the current activity's application
     * rather than one captured when the test object was built.
     */
    val repo get() = (host.activity.application as FootprintApplication).repository

    /**
     * Saves directly through the repository and returns its result, which the tests use as the new
     * entry's id. A null at stands for a manual footprint with no recorded time.
     */
    fun fp(at: Long?, lat: Double = 30.2591, lng: Double = 120.1301, on: LocalDate = day, km: Double = 0.0) =
        runBlocking { repo.saveEntry(FootprintEntry(title = "fp", happenedOn = on, happenedAt = at, latitude = lat, longitude = lng, distanceKm = km)) }

    /**
     * Writes one raw point at time t under the given session key. The numeric arguments between
     * the coordinates and t are fixed filler values.
     */
    fun point(session: Long, t: Long, lat: Double = 30.2591, lng: Double = 120.1301) =
        runBlocking { repo.saveTrackPointRaw(lat, lng, 0.0, 5f, 1f, t, sessionId = session) }

    fun save(json: String) = assertEquals(true, host.call("saveEntry", json).value)

    fun entries(): List<FootprintEntry> =
        gson.fromJson(host.call("getEntries").value as String, Array<FootprintEntry>::class.java).toList()

    /**
     * Gson decodes untyped JSON numbers as Double, so each timestamp is read as Number and
     * narrowed to Long.
     */
    fun timestamps(args: Map<String, Long>): List<Long> =
        gson.fromJson(host.call("getTrackPoints", args).value as String, List::class.java)
            .map { ((it as Map<*, *>)["timestamp"] as Number).toLong() }

    /**
     * Asks for all data by default. The counts come back as Doubles for the same Gson reason,
     * which is why the assertions compare with 1.0 and 2.0.
     */
    fun stats(args: Map<String, Any> = mapOf("all" to true)): Map<*, *> =
        gson.fromJson(host.call("getStats", args).value as String, Map::class.java)

    /**
     * Makes the app see a running recording of the given entry and session start. commit writes
     * synchronously, so the very next channel call already sees it.
     */
    fun recording(entryId: Long, session: Long) = host.activity.getSharedPreferences("tracking_prefs", 0).edit()
        .putBoolean("is_tracking", true).putLong("footprint_entry_id", entryId).putLong("session_start", session).commit()

    /**
     * An import takes two steps: the call only opens the picker, and the result arrives once a
     * file is picked.
     */
    fun import(file: File) {
        assertEquals("PICKER_OPEN", host.call("importBackup").code)
        assertEquals(true, host.pick(file)?.value)
    }
}

class DataJobsTest : DataTestBase() {
    @Test
    fun saveKeepsStoredFieldsLeftOut() {
        // Every optional field is stored once here, so the partial update below has values to
        // keep.
        save("""{"title":"A","location":"x","happenedOn":"2026-12-01","happenedAt":$t0,"distanceKm":3.2,"weather":"晴","temperature":12.5,"address":"湖滨路"}""")
        val id = entries().single().id
        // The same id is sent with only title, location and day. The update keeps happenedAt,
        // distance, weather, temperature and address, and parses the location text into latitude
        // 30.259 and longitude 120.13.
        save("""{"id":$id,"title":"B","location":"30.259, 120.130","happenedOn":"2026-12-01"}""")
        val e = runBlocking { repo.getEntryById(id) }!!
        assertEquals(listOf("B", t0, 3.2, "晴", 12.5, "湖滨路", 30.259, 120.13),
            listOf(e.title, e.happenedAt, e.distanceKm, e.weather, e.temperature, e.address, e.latitude, e.longitude))
    }

    @Test
    fun listIsNewestFirst() {
        save("""{"title":"old","happenedOn":"2026-11-30"}""")
        save("""{"title":"new","happenedOn":"2026-12-01"}""")
        assertEquals(listOf("new", "old"), entries().map { it.title })
    }

    @Test
    fun deleteTakesItsPointsAndIsRefusedWhileRecording() {
        val id = fp(t0)
        val other = fp(t0 + 600_000, lat = 31.0)
        // The two points under session t0 belong to the entry being deleted. The one under t0 +
        // 600000 belongs to other and must survive.
        point(t0, t0); point(t0, t0 + 1000); point(t0 + 600_000, t0 + 600_000)
        recording(id, t0)
        assertEquals("TRACKING_ACTIVE", host.call("deleteEntry", id).code)
        // Clearing the preferences ends the simulated recording, so the same delete is now
        // allowed.
        host.activity.getSharedPreferences("tracking_prefs", 0).edit().clear().commit()
        assertEquals(true, host.call("deleteEntry", id).value)
        assertEquals(listOf(other), entries().map { it.id })
        assertEquals(listOf(t0 + 600_000), timestamps(mapOf("startTime" to 0L)))
    }

    @Test
    fun trackPointsOfSessionAndOfRange() {
        // The points are inserted out of order and under three session keys, so the session query
        // must both filter and sort by timestamp.
        point(t0, t0 + 2000); point(t0, t0 + 1000); point(0, t0 + 3000); point(t0 + 9, t0 + 4000); point(0, t0 + 5000)
        assertEquals(listOf(t0 + 1000, t0 + 2000), timestamps(mapOf("sessionId" to t0)))
        // Range bounds are inclusive at both ends and ignore the session.
        assertEquals(listOf(t0 + 2000, t0 + 3000, t0 + 4000), timestamps(mapOf("startTime" to t0 + 2000, "endTime" to t0 + 4000)))
    }

    @Test
    fun heatCellsAddManualFootprintsNoTrackCovers() {
        point(t0, t0); point(t0, t0 + 1000)
        fp(null) // on the track's cell
        fp(null, lat = 31.0001, lng = 121.0001)
        fp(null, lat = 32.0001, on = day.minusDays(1)) // before startDay
        fp(t0 + 60_000, lat = 33.0001) // recorded, not manual
        // Cells round coordinates to three decimals: 30.2591, 120.1301 becomes 30.259, 120.13, and
        // 31.0001, 121.0001 becomes 31.0, 121.0. The manual footprint on the track's cell adds
        // nothing to totalPoints. The earlier-day footprint and the recorded one add no cell at
        // all.
        val heat = gson.fromJson(host.call("getHeatCells", mapOf("startDay" to day.toEpochDay())).value as String, Map::class.java)
        val cells = (heat["cells"] as List<*>).map { (it as Map<*, *>).let { c -> listOf(c["lat"], c["lng"], c["weight"]) } }
        assertEquals(setOf(listOf(30.259, 120.13, 2.0), listOf(31.0, 121.0, 1.0)), cells.toSet())
        assertEquals(2.0, heat["totalPoints"]) // the track's one cell-day and the uncovered manual footprint
    }

    @Test
    fun statsCountLocalDataAndPendingUploads() {
        save("""{"title":"A","location":"30.259, 120.130","happenedOn":"2026-12-01"}""")
        // Points saved raw count as stored but not as pending uploads. The footprint saved through
        // the channel counts as pending. Nobody is logged in and nothing is recording.
        point(0, t0); point(0, t0 + 1)
        val s = stats()
        assertEquals(listOf(1.0, 2.0, 1160.0, 1.0, 0.0, false, false),
            listOf(s["footprints"], s["trackPoints"], s["bytes"], s["pendingFootprints"], s["pendingPoints"], s["loggedIn"], s["recording"]))
    }

    @Test
    fun clearByRangeAndAllKeepsTheRecording() {
        val rec = fp(t0) // recording
        point(t0, t0 + 10)
        point(0, t0) // in range
        fp(t0 + 100_000, lat = 31.0); point(t0 + 100_000, t0 + 100_000)
        val late = fp(t0 + 864_000_000); point(0, t0 + 864_000_000)
        // The range t0..t0 + 100000 holds the recording's entry, its point at t0 + 10, the
        // session-less point at t0, and the second footprint with its point. The recording's entry
        // and point are spared, so 1 footprint and 2 points go.
        recording(rec, t0)
        assertEquals(mapOf("footprints" to 1, "trackPoints" to 2),
            host.call("clearLocalData", mapOf("from" to t0, "to" to t0 + 100_000)).value)
        // The late footprint, ten days on, lies outside the range. Entries still list newest
        // first.
        assertEquals(listOf(late, rec), entries().map { it.id })
        // Clearing everything still spares the recording, so only the late footprint and its point
        // go.
        assertEquals(mapOf("footprints" to 1, "trackPoints" to 1), host.call("clearLocalData", mapOf("all" to true)).value)
        assertEquals(listOf(rec), entries().map { it.id })
        assertEquals(listOf(t0 + 10), timestamps(mapOf("startTime" to 0L)))
    }

    @Test
    fun mergeMovesPointsToTheKeptSession() {
        fp(t0, km = 1.0)
        val b = fp(t0 + 90_000, lat = 30.2595, km = 5.0) // 45 m away
        point(t0, t0 + 1); point(t0 + 90_000, t0 + 90_001); point(t0 + 90_000, t0 + 90_002)
        // The two footprints are 90 s apart and about 45 m apart, inside the merge window, so they
        // form one group. One entry is removed, and the two points of session t0 + 90000 move to
        // session t0.
        val r = host.call("mergeFootprints").value as Map<*, *>
        assertEquals(listOf(1, 1, 2), listOf(r["groups"], r["removed"], r["migratedPoints"]))
        // The kept entry has b's id but takes the earlier happenedAt, t0, which is why all 3
        // points now answer to session t0.
        assertEquals(listOf(b to t0), entries().map { it.id to it.happenedAt })
        assertEquals(3, timestamps(mapOf("sessionId" to t0)).size)
    }

    @Test
    fun exportedBackupImportsOnce() {
        fp(t0); fp(null, lat = 31.0)
        point(t0, t0); point(t0, t0 + 1000); point(0, t0 + 2000)
        val file = File(host.activity.filesDir, "backup.zip")
        // Export also goes through the picker: the call opens it, and picking the file writes the
        // backup there.
        assertEquals("PICKER_OPEN", host.call("exportBackup").code)
        assertEquals(true, host.pick(file)?.value)
        assertEquals(mapOf("footprints" to 2, "trackPoints" to 3), host.call("clearLocalData", mapOf("all" to true)).value)
        // Importing the same backup twice leaves the counts at 2 and 3, so the second import adds
        // no duplicates.
        repeat(2) {
            import(file)
            assertEquals(listOf(2.0, 3.0), stats().let { listOf(it["footprints"], it["trackPoints"]) })
        }
        // Points keep their session key through export and import.
        assertEquals(listOf(t0, t0 + 1000), timestamps(mapOf("sessionId" to t0)))
    }

    @Test
    fun plainJsonBackupSynthesizesPoints() {
        val file = File(host.activity.filesDir, "plain.json")
        // This is a plain JSON backup with footprints only. A, B and C have coordinates, D has
        // none, and only C has a happenedAt.
        file.writeText("""{"version":1,"footprints":[
            {"title":"A","happenedOn":"2026-12-01","latitude":30.1,"longitude":120.1},
            {"title":"B","happenedOn":"2026-12-02","latitude":31.1,"longitude":121.1},
            {"title":"C","happenedOn":"2026-12-01","happenedAt":$t0,"latitude":32.1,"longitude":122.1},
            {"title":"D","happenedOn":"2026-12-01"}]}""")
        import(file)
        // B is the only entry of the later day, so it comes first.
        assertEquals(listOf("B", "D", "C", "A"), entries().map { it.title })
        // One point is synthesized for each footprint with coordinates (A, B and C). C's point
        // lands in session t0, its happenedAt.
        assertEquals(3.0, stats()["trackPoints"])
        assertEquals(1, timestamps(mapOf("sessionId" to t0)).size)
    }
}
