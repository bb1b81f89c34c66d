/*
 * Lets a collector of footprint models accept entity lists by mapping each element through the
 * owner's toModel before passing the list on.
 */
package com.calraro.data.repository

import com.calraro.data.local.FootprintEntity
import com.calraro.data.model.FootprintEntry
import kotlinx.coroutines.flow.FlowCollector

internal class EntityListMapCollector(
    private val downstream: FlowCollector<List<FootprintEntry>>,
    private val owner: FootprintRepository,
) : FlowCollector<List<FootprintEntity>> {
    override suspend fun emit(value: List<FootprintEntity>) {
        // Each incoming list is mapped whole and emitted once, so an empty list arrives downstream
        // as an empty list.
        downstream.emit(value.map { with(owner) { it.toModel() } })
    }
}
