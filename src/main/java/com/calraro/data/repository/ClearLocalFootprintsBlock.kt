/*
 * Deletes stored track points and footprints, either all of them or those in a fromMs to toMs
 * range, sparing the active entry and its session, and returns the DAO results through pts and
 * fps.
 */
package com.calraro.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun FootprintRepository.clearLocalFootprintsBlock(
    all: Boolean,
    pts: Ref.IntRef,
    activeEntryId: Long,
    activeSessionFallback: Long,
    fps: Ref.IntRef,
    fromMs: Long,
    toMs: Long,
) {
    if (all) {
        // The session to spare comes from activeSessionOf, given activeEntryId and
        // activeSessionFallback.
        val sid = activeSessionOf(activeEntryId, activeSessionFallback)
        pts.element = trackPointDao.deleteAllExceptSession(sid)
        fps.element = footprintDao.deleteAllExcept(activeEntryId)
    } else {
        val sid = activeSessionOf(activeEntryId, activeSessionFallback)
        pts.element = trackPointDao.deleteInFootprintRange(
            fromMs, toMs, activeEntryId, sid,
        )
        fps.element =
            footprintDao.deleteInRange(fromMs, toMs, activeEntryId)
    }
}
