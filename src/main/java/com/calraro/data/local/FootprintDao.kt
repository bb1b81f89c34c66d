package com.calraro.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FootprintDao {
    @Query("SELECT * FROM footprints ORDER BY happened_on DESC, id DESC")
    fun observeEntries(): Flow<List<FootprintEntity>>

    @Query("SELECT * FROM footprints ORDER BY happened_on DESC, id DESC")
    suspend fun getAll(): List<FootprintEntity>

    /**
     * Keyset paging by id, as TrackPointDao.getPageAfterId.
     */
    @Query("SELECT * FROM footprints WHERE id > :afterId ORDER BY id ASC LIMIT :limit")
    suspend fun getPageAfterId(afterId: Long, limit: Int): List<FootprintEntity>

    /**
     * REPLACE keeps a given id, so the returned row id is the entity's id for an existing row and
     * the new id for id 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FootprintEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<FootprintEntity>)

    @Update
    suspend fun update(entity: FootprintEntity)

    @Query("SELECT * FROM footprints WHERE id = :id")
    suspend fun getById(id: Long): FootprintEntity?

    @Query("SELECT * FROM footprints WHERE happened_at = :happenedAt ORDER BY id ASC LIMIT 1")
    suspend fun getByHappenedAt(happenedAt: Long): FootprintEntity?

    @Query("DELETE FROM footprints WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM footprints WHERE id != :excludeId")
    suspend fun deleteAllExcept(excludeId: Long): Int

    @Query("SELECT COUNT(*) FROM footprints WHERE id != :excludeId")
    suspend fun countAllExcept(excludeId: Long): Int

    /**
     * Same filter as deleteInRange. A footprint's time is happened_at when set, else the start of
     * its happened_on day (epoch days × 86400000); BETWEEN includes both ends.
     */
    @Query(
        "SELECT COUNT(*) FROM footprints WHERE id != :excludeId " +
            "AND COALESCE(happened_at, happened_on * 86400000) BETWEEN :fromMs AND :toMs",
    )
    suspend fun countInRange(fromMs: Long, toMs: Long, excludeId: Long): Int

    @Query(
        "DELETE FROM footprints WHERE id != :excludeId " +
            "AND COALESCE(happened_at, happened_on * 86400000) BETWEEN :fromMs AND :toMs",
    )
    suspend fun deleteInRange(fromMs: Long, toMs: Long, excludeId: Long): Int
}
