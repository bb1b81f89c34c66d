/*
 * Builds a version-14 database file by hand under the app's database name. It then lets the app
 * open it through the channel and checks that the upgrade keeps the rows, decodes the old columns
 * and continues the id sequence. The old footprints table has no happened_at or address column, so
 * both read as null after the upgrade.
 */
package com.calraro.data

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DatabaseMigrationTest : DataTestBase() {
    @Test
    fun version14DatabaseOpensUpgradedWithItsRows() {
        // FootprintDatabase opens on its first query, so the file is written before the app reads it.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("footprint-db")
        // The app must not have opened the database yet, or the hand-written file would not be the
        // one that gets upgraded.
        assertFalse(file.exists())
        file.parentFile!!.mkdirs()
        // user_version 14 is what marks the file as the old version. The tags value holds an
        // escaped separator, 'lake|a\|b', and happened_on is stored as an epoch day.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE footprints (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, " +
                    "location TEXT NOT NULL, detail TEXT NOT NULL, tags TEXT NOT NULL, distance_km REAL NOT NULL, " +
                    "energy_level INTEGER NOT NULL, happened_on INTEGER NOT NULL, latitude REAL, longitude REAL, " +
                    "altitude REAL, weather TEXT, temperature REAL, transport_type TEXT NOT NULL, " +
                    "carbon_saved REAL NOT NULL, adcode TEXT, icon TEXT NOT NULL)",
                "CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, latitude REAL NOT NULL, " +
                    "longitude REAL NOT NULL, timestamp INTEGER NOT NULL, speed REAL NOT NULL, accuracy REAL NOT NULL, " +
                    "altitude REAL NOT NULL, adcode TEXT, sessionId INTEGER NOT NULL)",
                "CREATE TABLE time_capsules (id INTEGER PRIMARY KEY NOT NULL, note TEXT)",
                "INSERT INTO footprints VALUES (7, '西湖', '30.2591, 120.1301', 'walk', 'lake|a\\|b', 2.5, 3, " +
                    "${day.toEpochDay()}, 30.2591, 120.1301, 8.0, '晴', 12.5, 'walk', 0.4, '330106', 'pin')",
                "INSERT INTO track_points VALUES (1, 30.2591, 120.1301, $t0, 1.0, 5.0, 8.0, '330106', 0)",
                "INSERT INTO track_points VALUES (2, 30.2592, 120.1302, ${t0 + 1000}, 1.0, 5.0, 8.0, NULL, 0)",
                "PRAGMA user_version = 14",
            ).forEach(db::execSQL)
        }
        val e = entries().single()
        assertEquals(listOf(7L, "西湖", listOf("lake", "a|b"), 0.4, "330106", null, null),
            listOf(e.id, e.title, e.tags, e.carbonSavedKg, e.adcode, e.happenedAt, e.address))
        // Both old points survive with their timestamps.
        assertEquals(listOf(t0, t0 + 1000), timestamps(mapOf("startTime" to 0L)))
        val heat = gson.fromJson(host.call("getHeatCells", mapOf("startDay" to day.toEpochDay())).value as String, Map::class.java)
        // Both points round to the same three-decimal cell, 30.259, 120.13, hence the weight of
        // 2.0.
        assertEquals(listOf(mapOf("lat" to 30.259, "lng" to 120.13, "weight" to 2.0)), heat["cells"])
        save("""{"title":"new","happenedOn":"2026-12-02"}""")
        // AUTOINCREMENT carries on from the migrated id 7, so the new row gets 8. It lists first
        // because its day is later.
        assertEquals(listOf(8L, 7L), entries().map { it.id })
    }
}
