/*
 * Holds a pair of integer grid indices, returned by getManualGridsSince.
 */
package com.calraro.data.local

data class GridPair(val latGrid: Int, val lngGrid: Int)
