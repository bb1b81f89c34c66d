/*
 * Fetches one page of track points whose ids come after lastId, for paging by id.
 */
package com.calraro.data.repository

import com.calraro.data.local.TrackPointEntity

internal suspend fun FootprintRepository.trackPointPageAfter(
    lastId: Long,
    pageSize: Int,
): List<TrackPointEntity> = trackPointDao.getPageAfterId(lastId, pageSize)
