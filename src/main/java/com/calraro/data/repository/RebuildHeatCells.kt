/*
 * Rebuilds the heat cells from the stored track points.
 */
package com.calraro.data.repository

import com.calraro.data.local.HeatCellDao

internal suspend fun rebuildHeatCells(dao: HeatCellDao) {
    // Clearing first means the backfill starts from an empty table.
    dao.clearAll()
    dao.backfillFromTrackPoints()
}
