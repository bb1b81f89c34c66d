/*
 * Presents an entity list flow as a flow of footprint models, collecting the source through
 * EntityListMapCollector each time it is collected.
 */
package com.calraro.data.repository

import com.calraro.data.local.FootprintEntity
import com.calraro.data.model.FootprintEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EntityListMapFlow(
    private val source: Flow<List<FootprintEntity>>,
    private val owner: FootprintRepository,
) : Flow<List<FootprintEntry>> {
    override suspend fun collect(collector: FlowCollector<List<FootprintEntry>>) {
        // Nothing is buffered here: each source emission is mapped and handed on before the source
        // continues.
        source.collect(EntityListMapCollector(collector, owner))
    }
}
