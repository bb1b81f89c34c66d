/*
 * Provides Room queries over track_points. Points can be read by session, timestamp range, id page
 * or age, either once or as a Flow that re-emits on table changes. Points can be inserted singly
 * or in batches and deleted by session, range or age. Each range and bulk delete has a count query
 * with the same WHERE clause, so a caller can learn the size of a delete before running it. A
 * keepSession argument shields that session's points, while points without a session always match.
 */
package com.calraro.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    @Query("SELECT * FROM track_points WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    suspend fun getPointsBySessionOnce(sessionId: Long): List<TrackPointEntity>

    /**
     * BETWEEN includes both start and end.
     */
    @Query("SELECT * FROM track_points WHERE timestamp BETWEEN :start AND :end ORDER BY timestamp ASC")
    fun getPointsInRange(start: Long, end: Long): Flow<List<TrackPointEntity>>

    @Query("SELECT * FROM track_points WHERE timestamp BETWEEN :start AND :end ORDER BY timestamp ASC")
    suspend fun getPointsInRangeOnce(start: Long, end: Long): List<TrackPointEntity>

    @Query("SELECT COUNT(*) FROM track_points WHERE timestamp BETWEEN :start AND :end")
    fun observeCountInRange(start: Long, end: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM track_points WHERE timestamp BETWEEN :start AND :end")
    suspend fun getCountInRange(start: Long, end: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: TrackPointEntity)

    /**
     * Treats both a NULL and a 0 sessionId as having no session.
     */
    @Query(
        "SELECT id, sessionId, timestamp FROM track_points WHERE sessionId IS NULL OR sessionId = 0",
    )
    suspend fun getKeysWithoutSession(): List<TrackPointKey>

    @Query(
        "SELECT id, sessionId, timestamp FROM track_points WHERE sessionId IN (:sessionIds)",
    )
    suspend fun getKeysBySessions(sessionIds: List<Long>): List<TrackPointKey>

    /**
     * With IGNORE, SQLite reports -1 in the returned list for each row that hit a conflict and was
     * skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(points: List<TrackPointEntity>): List<Long>

    @Query(
        "SELECT COUNT(*) FROM track_points WHERE timestamp BETWEEN :fromMs AND :toMs " +
            "AND id != :excludeId AND (sessionId IS NULL OR sessionId != :keepSession)",
    )
    /**
     * Counts exactly what deleteInFootprintRange would remove. The explicit IS NULL is needed
     * because sessionId != keepSession is NULL, and so not matched, for sessionless rows.
     */
    suspend fun countInFootprintRange(
        fromMs: Long,
        toMs: Long,
        excludeId: Long,
        keepSession: Long,
    ): Int

    @Query(
        "DELETE FROM track_points WHERE timestamp BETWEEN :fromMs AND :toMs " +
            "AND id != :excludeId AND (sessionId IS NULL OR sessionId != :keepSession)",
    )
    /**
     * Keeps the row whose id is excludeId and all points of keepSession, and returns the number of
     * rows deleted.
     */
    suspend fun deleteInFootprintRange(
        fromMs: Long,
        toMs: Long,
        excludeId: Long,
        keepSession: Long,
    ): Int

    @Query("DELETE FROM track_points WHERE sessionId = :sessionId")
    suspend fun deleteBySession(sessionId: Long)

    @Query("SELECT COUNT(*) FROM track_points WHERE sessionId = :sessionId")
    suspend fun countBySession(sessionId: Long): Int

    @Query(
        """
        SELECT * FROM track_points
        WHERE id > :afterId
        ORDER BY id ASC
        LIMIT :limit
        """,
    )
    /**
     * Keyset paging: pass the last id of the previous page to get the next one; an empty list
     * means no rows remain.
     */
    suspend fun getPageAfterId(afterId: Long, limit: Int): List<TrackPointEntity>

    @Query("SELECT * FROM track_points ORDER BY timestamp DESC")
    suspend fun getAll(): List<TrackPointEntity>

    @Query("SELECT COUNT(*) FROM track_points")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM track_points WHERE sessionId IS NULL OR sessionId != :keepSession")
    suspend fun countAllExceptSession(keepSession: Long): Int

    @Query("DELETE FROM track_points WHERE sessionId IS NULL OR sessionId != :keepSession")
    suspend fun deleteAllExceptSession(keepSession: Long): Int

    /**
     * Moves every point of oldSessionId to newSessionId in a single statement.
     */
    @Query("UPDATE track_points SET sessionId = :newSessionId WHERE sessionId = :oldSessionId")
    suspend fun reassignSession(oldSessionId: Long, newSessionId: Long)

    @Query(
        "SELECT MAX(timestamp) FROM track_points WHERE sessionId = :sessionId",
    )
    /**
     * MAX gives null when the session has no points.
     */
    suspend fun getLastPointTimestampForSession(sessionId: Long): Long?

    @Query("SELECT * FROM track_points WHERE timestamp >= :since ORDER BY timestamp ASC")
    fun getPointsSince(since: Long): Flow<List<TrackPointEntity>>

    /**
     * Uses a strict comparison, so a point exactly at the given timestamp is kept.
     */
    @Query("DELETE FROM track_points WHERE timestamp < :timestamp")
    suspend fun deleteOlderThan(timestamp: Long)
}
