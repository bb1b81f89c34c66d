/*
 * Reads and rebuilds the heat_cells table, which stores a point count per epoch day and grid cell.
 * A grid index is the coordinate times 1000, truncated to an integer. backfillFromTrackPoints
 * builds those cells from track_points, and the read queries return the heaviest cells and counts
 * since a given day.
 */
package com.calraro.data.local

import androidx.room.Dao
import androidx.room.Query

@Dao
interface HeatCellDao {
    @Query("""
        SELECT latGrid, lngGrid, count as weight FROM heat_cells
        WHERE day >= :startDay ORDER BY count DESC LIMIT :limit
    """)
    /**
     * Rows are not merged across days, so one grid cell with points on several days comes back as
     * several rows.
     */
    suspend fun getCellsSince(startDay: Int, limit: Int): List<HeatCellRow>

    @Query("SELECT COUNT(*) FROM heat_cells")
    suspend fun getTotalCount(): Int

    @Query("SELECT COUNT(*) FROM heat_cells WHERE day >= :startDay")
    suspend fun getPointCountSince(startDay: Int): Int

    @Query("DELETE FROM heat_cells")
    suspend fun clearAll()

    /**
     * Day is the timestamp divided by 86400000 ms. For example, latitude 31.23456 becomes grid
     * 31234. INSERT OR REPLACE overwrites an existing cell with the fresh count, so a second run
     * over the same points does not double it.
     */
    @Query("""
        INSERT OR REPLACE INTO heat_cells (day, latGrid, lngGrid, count)
        SELECT CAST(timestamp / 86400000 AS INTEGER),
               CAST(latitude*1000 AS INTEGER), CAST(longitude*1000 AS INTEGER),
               COUNT(*)
        FROM track_points
        GROUP BY CAST(timestamp / 86400000 AS INTEGER),
                 CAST(latitude*1000 AS INTEGER), CAST(longitude*1000 AS INTEGER)
    """)
    suspend fun backfillFromTrackPoints()

    /**
     * Only manual footprints (no happened_at) with both coordinates are used, newest first, up to
     * the limit. Their time is the start of happened_on (epoch days).
     */
    @Query("""
        SELECT CAST(latitude * 1000 AS INTEGER) AS latGrid,
               CAST(longitude * 1000 AS INTEGER) AS lngGrid
        FROM footprints
        WHERE happened_on * 86400000 >= :startMs
          AND latitude IS NOT NULL AND longitude IS NOT NULL
          AND happened_at IS NULL
        ORDER BY happened_on DESC LIMIT :limit
    """)
    suspend fun getManualGridsSince(startMs: Long, limit: Int): List<GridPair>
}
