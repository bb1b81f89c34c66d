/*
 * Result row of getCellsSince, with the cell's count exposed as weight.
 */
package com.calraro.data.local

data class HeatCellRow(val latGrid: Int, val lngGrid: Int, val weight: Int)
