package com.calraro.data.repository

import com.calraro.data.local.FootprintEntity
import com.calraro.data.model.FootprintEntry

/**
 * Each collect starts a fresh collection of source, converting entities to FootprintEntry models
 * on the way.
 */
internal class EntityListMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<FootprintEntity>>,
    private val owner: FootprintRepository,
) : kotlinx.coroutines.flow.Flow<List<FootprintEntry>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<FootprintEntry>>) {
        source.collect(EntityListMapCollector(collector, owner))
    }
}
