/*
 * Stores one heat-map cell per epoch day and grid square, keyed by all three, with a point count.
 */
package com.calraro.data.local

import androidx.room.Entity

@Entity(tableName = "heat_cells", primaryKeys = ["day", "latGrid", "lngGrid"])
data class HeatCellEntity(
    /** epochDay (floor(ts / 86_400_000)) */
    val day: Int,
    val latGrid: Int,
    val lngGrid: Int,
    val count: Int,
)
