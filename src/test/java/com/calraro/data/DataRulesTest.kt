/*
 * Checks the data-layer rules the job tests rely on: restore de-duplication, inclusive time
 * ranges, tag encoding and the merge window. It reuses DataTestBase's repository seeding and
 * channel helpers.
 */
package com.calraro.data

import com.calraro.data.local.Converters
import com.calraro.data.repository.FootprintRepository
import java.io.StringReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DataRulesTest : DataTestBase() {
    @Test
    fun restoreKnowsPointsAlreadyStored() {
        point(t0, t0); point(0, t0 + 1000)
        val p = """"latitude":30.2591,"longitude":120.1301"""
        // Points 9 and 10 repeat the two stored points by place, time and session; the one without
        // sessionId matches the stored session-0 point. The last two points are new.
        val backup = """{"footprints":[{"happenedOn":"2026-12-01","happenedAt":$t0}],"trackPoints":[
            {"id":9,$p,"timestamp":$t0,"sessionId":$t0}, {"id":10,$p,"timestamp":${t0 + 1000}},
            {$p,"timestamp":${t0 + 2000},"sessionId":$t0}, {"latitude":31.0,"longitude":121.0,"timestamp":${t0 + 3000},"sessionId":$t0}]}"""
        // One footprint and the 2 new points are restored. A second run finds everything already
        // stored and restores nothing.
        assertEquals(FootprintRepository.RestoreResult(1, 2, 0), runBlocking { repo.restoreFromStream(StringReader(backup)) })
        assertEquals(FootprintRepository.RestoreResult(0, 0, 0), runBlocking { repo.restoreFromStream(StringReader(backup)) })
    }

    @Test
    fun rangesIncludeBothEndsAndTakeHappenedAtBeforeHappenedOn() {
        fp(t0) // its time is happened_at, 02:00 UTC
        fp(null, lat = 31.0) // its time is the start of happened_on, 00:00 UTC
        point(0, t0)
        val midnight = day.toEpochDay() * 86_400_000L
        fun counts(from: Long, to: Long) = stats(mapOf("from" to from, "to" to to)).let { listOf(it["footprints"], it["trackPoints"]) }
        // Both ends count: midnight takes in the footprint without a time, and t0 takes in the
        // timed footprint and the point. Moving either end one millisecond inward drops the items
        // sitting exactly on it.
        assertEquals(listOf(2.0, 1.0), counts(midnight, t0))
        assertEquals(listOf(1.0, 1.0), counts(midnight + 1, t0))
        assertEquals(listOf(1.0, 0.0), counts(midnight, t0 - 1))
    }

    @Test
    fun tagsWithSeparatorAndBackslashRoundTripAndBlankTagsDrop() {
        val c = Converters()
        // '|' separates tags and a backslash escapes both '|' and itself, so every listed tag
        // decodes back unchanged. The blank ' ' tag is dropped.
        assertEquals(listOf("a|b", "c\\", "\\|d", "e"), c.fromStringList(c.listToString(listOf("a|b", "c\\", "\\|d", " ", "e"))))
        assertEquals(emptyList<String>(), c.fromStringList(" "))
    }

    @Test
    fun mergeWindowIsTwoMinutesAtTheSameSpot() {
        fp(t0); fp(t0 + 180_000) // same spot, 3 minutes apart
        fp(t0 + 3_600_000); fp(t0 + 3_660_000, lat = 30.2621) // 1 minute, 330 m apart
        // Only the last pair merges, since 120000 ms is still inside the window. The first pair is
        // 3 minutes apart and the second about 330 m apart, so 6 entries become 5.
        fp(t0 + 7_200_000); fp(t0 + 7_320_000) // exactly 2 minutes
        val r = host.call("mergeFootprints").value as Map<*, *>
        assertEquals(listOf(1, 1), listOf(r["groups"], r["removed"]))
        assertEquals(5, entries().size)
    }
}
