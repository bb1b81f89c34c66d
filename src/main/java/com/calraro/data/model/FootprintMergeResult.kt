package com.calraro.data.model

/**
 * 合并重复足迹的结果。removedEntries 为被删条目的 (id, 原 happenedAt)，无会话键时为 0。
 */
data class FootprintMergeResult(
    val groups: Int,
    val removed: Int,
    val migratedPoints: Int,
    val removedEntries: List<Pair<Long, Long>>,
)
