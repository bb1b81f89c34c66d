/*
 * Stores and reads footprint entries and GPS track points through Room DAOs, and links the two by
 * using a footprint's happenedAt as the sessionId of its points. On top of that it builds heat-map
 * grid data, local clear operations, duplicate merging, and JSON backup and restore. Footprint
 * rows are converted to and from FootprintEntry at the boundary, while track points stay as
 * entities. Deletes, clears, merges and the heat-cell rebuild run inside database.withTransaction
 * so both tables change as one unit. Backup pages through both tables by id, and restore reads the
 * same JSON shape token by token, skipping rows that are already stored.
 */
package com.calraro.data.repository

import androidx.room.withTransaction
import com.amap.api.location.AMapLocation
import com.calraro.data.local.FootprintDao
import com.calraro.data.local.FootprintDatabase
import com.calraro.data.local.FootprintEntity
import com.calraro.data.local.HeatCellRow
import com.calraro.data.local.TrackPointDao
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.local.TrackPointKey
import com.calraro.data.model.BackupJson
import com.calraro.data.model.FootprintEntry
import com.calraro.data.model.FootprintMergeResult
import com.calraro.utils.AppClock
import com.calraro.utils.PreferenceManager
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 足迹数据访问层。负责在 Room 实体（[FootprintEntity] / [TrackPointEntity]）
 * 与 UI 用的领域模型（[FootprintEntry]）之间做转换，并提供 GPS 轨迹点写入/查询、
 * 本地数据清除、以及 JSON 流式备份与恢复（流式设计避免一次性把全部轨迹点读入内存）的能力。
 */
class FootprintRepository(
    private val database: FootprintDatabase,
    internal val footprintDao: FootprintDao,
    internal val trackPointDao: TrackPointDao,
    private val preferenceManager: PreferenceManager
) {
    /** 进程内是否已校验过热力图格网表与 track_points 一致。 */
    @Volatile
    private var heatCellsVerified = false

    /** 响应式观察全部足迹列表，供订阅变化使用。 */
    fun observeEntries(): Flow<List<FootprintEntry>> =
        footprintDao.observeEntries().map { list -> list.map { it.toModel() } }

    /** 一次性读取全部足迹。 */
    suspend fun getAllEntries(): List<FootprintEntry> =
        footprintDao.getAll().map { it.toModel() }

    /**
     * 保存单个 GPS 轨迹点。若定位回调未给出时间戳（time <= 0），用 [AppClock] 生成一个。
     * adcode 会被去空白并归一为 null（空串视为无）。
     */
    suspend fun saveTrackPoint(location: AMapLocation, sessionId: Long = 0L) {
        // A location time of 0 or below falls back to AppClock.nextPointTimestamp(). The adcode is
        // trimmed, so " x " is stored as "x" and "   " is stored as null.
        trackPointDao.insert(
            TrackPointEntity(
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = if (location.time > 0) location.time else AppClock.nextPointTimestamp(),
                speed = location.speed,
                accuracy = location.accuracy,
                altitude = location.altitude,
                adcode = location.adCode?.trim()?.takeIf { it.isNotBlank() },
                sessionId = sessionId
            )
        )
    }

    /**
     * Batched GPS point insert.
     * Returns the inserted entities WITH their DB-assigned IDs.
     */
    suspend fun saveTrackPoints(locations: List<AMapLocation>, sessionId: Long = 0L): List<TrackPointEntity> {
        // An empty list returns before any DAO call.
        if (locations.isEmpty()) return emptyList()
        // Entities are built with the same timestamp fallback and adcode trimming as
        // saveTrackPoint.
        val entities = locations.map { location ->
            TrackPointEntity(
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = if (location.time > 0) location.time else AppClock.nextPointTimestamp(),
                speed = location.speed,
                accuracy = location.accuracy,
                altitude = location.altitude,
                adcode = location.adCode?.trim()?.takeIf { it.isNotBlank() },
                sessionId = sessionId
            )
        }
        val ids = trackPointDao.insertAll(entities)
        // Each entity is paired with the id at the same index of the insert result. If the result
        // is shorter, say 3 entities and 2 ids, the third entity keeps the id it already had.
        return entities.mapIndexed { i, e -> e.copy(id = ids.getOrElse(i) { e.id }) }
    }

    /**
     * 从原始字段保存一个轨迹点。
     * 与 [saveTrackPoint] 的区别是这里只接受已拆解的基础字段，不依赖 [AMapLocation]。
     */
    suspend fun saveTrackPointRaw(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracy: Float,
        speed: Float,
        timestamp: Long,
        adcode: String? = null,
        sessionId: Long = 0L
    ) {
        // Unlike the AMapLocation paths, the timestamp and adcode are stored exactly as given:
        // there is no clock fallback and no trimming.
        trackPointDao.insert(
            TrackPointEntity(
                latitude = latitude,
                longitude = longitude,
                timestamp = timestamp,
                speed = speed,
                accuracy = accuracy,
                altitude = altitude,
                adcode = adcode,
                sessionId = sessionId
            )
        )
    }

    /** 响应式观察时间范围内的轨迹点。 */
    fun getTrackPoints(startTime: Long, endTime: Long): Flow<List<TrackPointEntity>> =
        trackPointDao.getPointsInRange(startTime, endTime)

    /** 一次性读取指定时间范围内的轨迹点。 */
    suspend fun getTrackPointsOnce(startTime: Long, endTime: Long): List<TrackPointEntity> =
        trackPointDao.getPointsInRangeOnce(startTime, endTime)

    /**
     * A sessionId of 0 or below returns an empty list without a query, so points saved with the
     * default session 0 cannot be read back through this method.
     */
    suspend fun getTrackPointsBySession(sessionId: Long): List<TrackPointEntity> =
        if (sessionId > 0) trackPointDao.getPointsBySessionOnce(sessionId) else emptyList()

    /**
     * Non-positive sessions give null here instead of a lookup.
     */
    suspend fun getLastTrackPointTimestamp(sessionId: Long): Long? =
        if (sessionId > 0) trackPointDao.getLastPointTimestampForSession(sessionId) else null

    suspend fun reassignTrackPointSession(oldSessionId: Long, newSessionId: Long) {
        // Invalid keys and moves onto the same session do nothing; for example (5, 5) or (0, 7)
        // returns at once.
        if (oldSessionId <= 0 || newSessionId <= 0 || oldSessionId == newSessionId) return
        trackPointDao.reassignSession(oldSessionId, newSessionId)
    }

    // ---------- 热力图格网 ----------

    /**
     * 首次读取时比对 track_points 与格网表的计数，不一致则在事务内整表重建；
     * 同一进程内只校验一次。
     */
    private suspend fun ensureHeatCellsReady() {
        // Once set, the flag stays true for the life of this repository instance, so points
        // written later are not checked again here.
        if (heatCellsVerified) return
        val dao = database.heatCellDao()
        val pointCount = trackPointDao.countAll()
        // When there are no track points, the grid table is not inspected at all.
        if (pointCount <= 0) {
            heatCellsVerified = true
            return
        }
        // Only a difference in row counts triggers the rebuild, not a check of the contents. The
        // rebuild runs in a transaction so it commits as one unit.
        if (dao.getTotalCount() != pointCount) {
            database.withTransaction {
                rebuildHeatCells(dao)
            }
        }
        heatCellsVerified = true
    }

    /** 读取 [startDay] 起的热力图格网，并补入手动足迹所在的格网。 */
    suspend fun getHeatCells(startDay: Int, limit: Int = 20_000): HeatCellData {
        // The consistency check runs first, so it can rebuild the grid table before any cells are
        // read.
        ensureHeatCellsReady()
        val dao = database.heatCellDao()
        val cells = dao.getCellsSince(startDay, limit)
        val totalPoints = dao.getPointCountSince(startDay)
        // 手动足迹所在、轨迹尚未覆盖的格网作为计数为 1 的额外行拼在前面，总数也加上这些行。
        val cutoffMs = if (startDay > 0) startDay * 86_400_000L else 0L
        // The set is sized at twice the trail cell count and holds every packed cell key already
        // present in the result.
        val covered = HashSet<Long>(cells.size * 2).apply {
            cells.forEach { add(packGrid(it.latGrid, it.lngGrid)) }
        }
        // A manual grid is kept only when its packed key is new. This drops grids the trail
        // already covers and also repeats among the manual rows. The limit applies to this query
        // separately, so the combined list can be longer than limit.
        val manualCells = dao.getManualGridsSince(cutoffMs, limit)
            .mapNotNull { g ->
                if (covered.add(packGrid(g.latGrid, g.lngGrid))) HeatCellRow(g.latGrid, g.lngGrid, 1)
                else null
            }
        // Example: 5 trail cells holding 120 points plus 2 uncovered manual grids give 7 rows and
        // a total of 122.
        return HeatCellData(manualCells + cells, totalPoints + manualCells.size)
    }

    /** 统计某年（或某年某月）的轨迹点数量。 */
    suspend fun getTrackPointCount(year: Int, month: Int? = null): Int {
        // The range is half-open, start included and end excluded, the same as in
        // observeTrackPointCount.
        val (start, end) = getRangeForYearMonth(year, month)
        return trackPointDao.getCountInRange(start, end)
    }

    /** 响应式观察某年（或某年某月）的轨迹点数量。 */
    fun observeTrackPointCount(year: Int, month: Int? = null): Flow<Int> {
        val (start, end) = getRangeForYearMonth(year, month)
        return trackPointDao.observeCountInRange(start, end)
    }

    /** 本地时区下 [year]（或 [month]）的起止毫秒，右端为下一年/下一月的起点。 */
    private fun getRangeForYearMonth(year: Int, month: Int?): Pair<Long, Long> {
        // The device's current time zone is used, so the same year maps to different millisecond
        // bounds on devices set to different zones.
        val zone = ZoneId.systemDefault()
        val start = if (month == null) LocalDate.of(year, 1, 1) else LocalDate.of(year, month, 1)
        // The end is exclusive. Month 12 ends at January 1 of the following year, and a null month
        // spans twelve months. LocalDate.of throws for a month outside 1..12.
        val end = if (month == null) start.plusYears(1) else start.plusMonths(1)
        return start.atStartOfDay(zone).toInstant().toEpochMilli() to
            end.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    // ---------- JSON 备份 ----------

    /**
     * 以 JSON 流式写出全部足迹与轨迹点（按 id 分页读取）。
     * [transform] 可在写出前替换每条足迹。
     */
    suspend fun writeBackupJson(out: OutputStream, transform: ((FootprintEntity) -> FootprintEntity)? = null) {
        // The stream is wrapped as UTF-8. The writer is flushed at the end but never closed, so
        // the caller keeps ownership of out.
        val writer = JsonWriter(OutputStreamWriter(out, Charsets.UTF_8))
        writer.beginObject()
        // version and exportedAt are written into the backup, but restoreFromStream skips every
        // name other than footprints and trackPoints.
        writer.name("version").value(1L)
        writer.name("exportedAt").value(System.currentTimeMillis())
        writer.name("footprints")
        // Footprints pass through transform when one is given; track points are written unchanged.
        writeJsonArray<FootprintEntity>(
            writer,
            pageLoader = { afterId, limit -> footprintDao.getPageAfterId(afterId, limit) },
            idOf = { it.id },
            writeElement = { fp ->
                BackupJson.gson.toJson(transform?.invoke(fp) ?: fp, FootprintEntity::class.java, writer)
            }
        )
        // Footprints are written first here. Restore accepts the two arrays in either order.
        writer.name("trackPoints")
        writeJsonArray<TrackPointEntity>(
            writer,
            pageLoader = { afterId, limit -> trackPointDao.getPageAfterId(afterId, limit) },
            idOf = { it.id },
            writeElement = { point ->
                BackupJson.gson.toJson(point, TrackPointEntity::class.java, writer)
            }
        )
        // Closing the object and flushing are both needed, or buffered JSON may not reach out
        // before the caller uses the stream.
        writer.endObject()
        writer.flush()
    }

    /** 按 id 游标分页写出一个 JSON 数组，直到某一页为空。 */
    private suspend fun <T> writeJsonArray(
        writer: JsonWriter,
        pageLoader: suspend (afterId: Long, limit: Int) -> List<T>,
        idOf: (T) -> Long,
        writeElement: (T) -> Unit
    ) {
        writer.beginArray()
        // The first page is requested after id 0.
        var page = pageLoader(0L, BACKUP_PAGE_SIZE)
        while (page.isNotEmpty()) {
            for (item in page) writeElement(item)
            // The next cursor is the id of the last item, so each page must come back in ascending
            // id order. The first empty page ends the array.
            page = pageLoader(idOf(page.last()), BACKUP_PAGE_SIZE)
        }
        writer.endArray()
    }

// ---------- 本地足迹清除（不触动服务端数据）----------

    /** 本地清除影响的数据量估算。 */
    data class LocalClearPreview(
        val footprints: Int,
        val trackPoints: Int,
        val estimatedBytes: Long
    )

    /** 执行结果：删除的记录与轨迹点数量。 */
    data class LocalClearResult(
        val footprints: Int,
        val trackPoints: Int
    )

    /**
     * 恢复结果：分别统计足迹与轨迹点的新增数量，另记"合成数量"——备份里没有轨迹点时，
     * 由带坐标的足迹各合成一个轨迹点。
     */
    data class RestoreResult(val footprints: Int = 0, val trackPoints: Int = 0, val synthesized: Int = 0)

    /**
     * 流式恢复：Gson 的 [JsonReader] 在流上逐条解析 JSON 里的 `footprints`/`trackPoints`
     * 数组，攒满 [RESTORE_FOOTPRINT_BATCH]/[RESTORE_POINT_BATCH] 就写入一批。足迹按 happenedAt
     * （无则按日期 + 坐标）键跳过已存在的；轨迹点按 (sessionId, timestamp, 坐标) 键跳过。
     * 备份中没有轨迹点时，由带坐标的足迹合成轨迹点（时刻取 happenedOn 零点，
     * session 取 happenedAt）。
     */
    suspend fun restoreFromStream(input: Reader, onProgress: ((Int) -> Unit)? = null): RestoreResult {
        val reader = JsonReader(input)
        /**
         * The identity of every stored footprint is loaded into memory up front. Each accepted
         * footprint's identity is added as well, so repeats inside the backup are skipped too.
         */
        val existingFootprints = footprintDao.getAll().mapTo(HashSet()) { footprintIdentity(it) }
        /**
         * Every parsed footprint is kept here, duplicates included, in case track points must be
         * synthesized once parsing ends.
         */
        val parsedFootprints = ArrayList<FootprintEntity>()
        var footprintBatch = ArrayList<FootprintEntity>(RESTORE_FOOTPRINT_BATCH)
        var pointBatch = ArrayList<TrackPointEntity>(RESTORE_POINT_BATCH)
        /**
         * This cache holds keys of stored points without a session. It lives across batches and is
         * reloaded only when a batch contains such points.
         */
        val unsessionedKeys = HashSet<String>()
        var footprintsInserted = 0
        var pointsInserted = 0

        suspend fun flushFootprints() {
            if (footprintBatch.isEmpty()) return
            footprintDao.upsertAll(footprintBatch)
            footprintsInserted += footprintBatch.size
            footprintBatch = ArrayList(RESTORE_FOOTPRINT_BATCH)
        }

        suspend fun flushPoints() {
            if (pointBatch.isEmpty()) return
            // The keys known for a batch are the points already stored under the batch's sessions
            // plus the cached keys for points without a session.
            val knownKeys = HashSet<String>()
            // Positive sessions are deduplicated and split into groups of 500, so each key lookup
            // receives a bounded id list.
            val sessionChunks = pointBatch.map { it.sessionId }
                .filter { it > 0L }
                .distinct()
                .chunked(RESTORE_SESSION_CHUNK)
            for (chunk in sessionChunks) {
                for (key in trackPointDao.getKeysBySessions(chunk)) knownKeys.add(key.identity())
            }
            // 无 session 的点只能与库里同样无 session 的点比对。
            if (pointBatch.any { it.sessionId <= 0L }) {
                // The cache is reloaded from the database, so points without a session that
                // earlier batches inserted are seen.
                unsessionedKeys.clear()
                for (key in trackPointDao.getKeysWithoutSession()) unsessionedKeys.add(key.identity())
            }
            knownKeys.addAll(unsessionedKeys)
            // knownKeys.add returns false for a key already present, which drops points already
            // stored and repeats within the same batch. Surviving points get id 0, so the backup's
            // ids are not carried into the table.
            val fresh = pointBatch
                .filter { knownKeys.add(TrackPointKey(it.sessionId, it.timestamp, it.latitude, it.longitude).identity()) }
                .map { it.copy(id = 0L) }
            if (fresh.isNotEmpty()) {
                trackPointDao.insertAll(fresh)
                pointsInserted += fresh.size
            }
            pointBatch = ArrayList(RESTORE_POINT_BATCH)
        }

        /**
         * This counts every parsed point, including those later skipped as duplicates. The count
         * drives progress reports and the decision to synthesize points.
         */
        var pointsRead = 0
        reader.beginObject()
        while (reader.hasNext()) {
            // Any other name, such as version or exportedAt, is skipped together with its whole
            // value.
            when (reader.nextName()) {
                "footprints" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val footprint = BackupJson.gson
                            .fromJson<FootprintEntity?>(reader, FootprintEntity::class.java) ?: continue
                        parsedFootprints.add(footprint)
                        // Only footprints with a new identity are batched, and each is copied with
                        // id 0 so a new row is written instead of reusing the backup's id.
                        if (existingFootprints.add(footprintIdentity(footprint))) {
                            footprintBatch.add(footprint.copy(id = 0L))
                            if (footprintBatch.size >= RESTORE_FOOTPRINT_BATCH) flushFootprints()
                        }
                    }
                    reader.endArray()
                    // Leftover footprints are written as soon as their array closes.
                    flushFootprints()
                }
                "trackPoints" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val point = BackupJson.gson
                            .fromJson<TrackPointEntity?>(reader, TrackPointEntity::class.java) ?: continue
                        pointsRead++
                        pointBatch.add(point)
                        // Progress is reported once per full batch with the running count of
                        // points read, for example 500, then 1000.
                        if (pointBatch.size >= RESTORE_POINT_BATCH) {
                            flushPoints()
                            onProgress?.invoke(pointsRead)
                        }
                    }
                    // A partial point batch is kept until the final flush after the object closes.
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        /**
         * The final flushes cover any remaining footprints and the last partial point batch.
         */
        flushFootprints()
        flushPoints()
        onProgress?.invoke(pointsRead)

        /**
         * Points are synthesized only when the backup held no track points at all but did hold
         * footprints.
         */
        val synthesized = if (pointsRead != 0 || parsedFootprints.isEmpty()) {
            0
        } else {
            val zone = ZoneId.systemDefault()
            // Only footprints with both coordinates yield a point. Each point is timestamped at
            // local midnight of happenedOn, with zero speed and accuracy, altitude 0.0 when
            // missing, and happenedAt or 0 as its session.
            val points = parsedFootprints
                .filter { it.latitude != null && it.longitude != null }
                .map {
                    TrackPointEntity(
                        latitude = it.latitude!!,
                        longitude = it.longitude!!,
                        timestamp = it.happenedOn.atStartOfDay(zone).toInstant().toEpochMilli(),
                        speed = 0f,
                        accuracy = 0f,
                        altitude = it.altitude ?: 0.0,
                        sessionId = it.happenedAt ?: 0L
                    )
                }
            pointBatch.addAll(points)
            // Synthesized points go through the same key check as restored points.
            flushPoints()
            points.size
        }
        return RestoreResult(footprintsInserted, pointsInserted, synthesized)
    }

    /** 恢复去重键：有录制会话键时用它，否则用日期 + 坐标。 */
    private fun footprintIdentity(e: FootprintEntity): String {
        // A null or non-positive happenedAt both fall through to the date key.
        val at = e.happenedAt ?: 0L
        if (at > 0L) return "at:$at"
        // Missing coordinates print as "null" in the template. Two entries on the same day without
        // coordinates therefore share one key, and the second is skipped on restore.
        return "man:${e.happenedOn}|${e.latitude}|${e.longitude}"
    }

    /**
     * The window is 120,000 ms, two minutes.
     */
    private val mergeWindowMs = 2 * 60 * 1000L
    private val mergeNearMeters = 200.0

    /**
     * A match needs positive happenedAt on both entries, the same happenedOn day, and keys at most
     * 120,000 ms apart. For example, keys 90,000 ms apart pass and keys 150,000 ms apart fail.
     */
    private fun sameRecording(a: FootprintEntity, b: FootprintEntity): Boolean {
        val ha = a.happenedAt ?: return false
        val hb = b.happenedAt ?: return false
        if (ha <= 0L || hb <= 0L) return false
        if (a.happenedOn != b.happenedOn) return false
        if (abs(ha - hb) > mergeWindowMs) return false // 不同录制会话，绝不合并
        // The same id matches without any coordinate check.
        if (a.id == b.id) return true
        // A missing coordinate on either entry rules out a match.
        val aLat = a.latitude ?: return false
        val aLng = a.longitude ?: return false
        val bLat = b.latitude ?: return false
        val bLng = b.longitude ?: return false
        return approxMeters(aLat, aLng, bLat, bLng) <= mergeNearMeters // 跨会话极近重复
    }

    /**
     * This is a flat approximation: one degree of latitude is taken as 111,320 m, and a degree of
     * longitude is scaled by the cosine of the first latitude. At latitude 60, a 0.001° gap in
     * both latitude and longitude gives about 111.3 m and 55.7 m, which combine to about 124.5 m.
     */
    private fun approxMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat1 - lat2) * 111_320.0
        val dx = (lon1 - lon2) * 111_320.0 * cos(Math.toRadians(lat1))
        return hypot(dy, dx)
    }

    // ---------- 模型转换（实体 ↔ 领域模型）----------

    /** 把 Room 实体转成 UI/导出层使用的领域模型 [FootprintEntry]。 */
    internal fun FootprintEntity.toModel() = FootprintEntry(
        id = id,
        title = title,
        location = location,
        detail = detail,
        tags = tags,
        distanceKm = distanceKm,
        happenedOn = happenedOn,
        happenedAt = happenedAt,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        weather = weather,
        temperature = temperature,
        carbonSavedKg = carbonSaved,
        adcode = adcode,
        icon = icon,
        address = address
    )

    /** 把领域模型 [FootprintEntry] 转回 Room 实体，用于插入/更新。 */
    private fun FootprintEntry.toEntity() = FootprintEntity(
        id = id,
        title = title,
        location = location,
        detail = detail,
        tags = tags,
        distanceKm = distanceKm,
        happenedOn = happenedOn,
        happenedAt = happenedAt,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        weather = weather,
        temperature = temperature,
        carbonSaved = carbonSavedKg,
        adcode = adcode,
        icon = icon,
        address = address
    )

    // ---------- 足迹记录（FootprintEntry）的创建 / 读取 / 删除 ----------

    /** 保存/覆盖一条足迹记录（按主键 upsert）。 */
    suspend fun saveEntry(entry: FootprintEntry): Long = database.withTransaction {
        // The returned Long is whatever the DAO upsert returns.
        footprintDao.upsert(entry.toEntity())
    }

    /** 新建一条足迹记录，返回新行主键 id。 */
    suspend fun createEntry(entry: FootprintEntry): Long = database.withTransaction {
        // The body is identical to saveEntry.
        footprintDao.upsert(entry.toEntity())
    }

    /** 按 id 读取单条足迹记录；不存在则返回 null。 */
    suspend fun getEntryById(id: Long): FootprintEntry? =
        footprintDao.getById(id)?.toModel()

    /**
     * 按 happenedAt（录制会话键）查找足迹条目。
     * happenedAt <= 0 时返回 null（无效键）。
     */
    suspend fun getEntryByHappenedAt(happenedAt: Long): FootprintEntry? {
        if (happenedAt <= 0L) return null
        return footprintDao.getByHappenedAt(happenedAt)?.toModel()
    }

    /**
     * 删除指定 id 的足迹记录，并在存在有效录制会话键时同步清理该条目的轨迹点。
     * 返回被删条目的 happenedAt session key（0 = 无 session）。
     */
    suspend fun deleteEntry(id: Long): Long {
        // The key is held outside the transaction block so it can be returned after the commit.
        var existingHappenedAt = 0L
        database.withTransaction {
            // The row is read before the delete because its happenedAt is needed to find its
            // points. An unknown id deletes no points and returns 0.
            val entry = footprintDao.getById(id)
            footprintDao.deleteById(id)
            existingHappenedAt = entry?.happenedAt ?: 0L
            // The entry and its points are removed in the same transaction.
            if (existingHappenedAt > 0L) trackPointDao.deleteBySession(existingHappenedAt)
        }
        return existingHappenedAt
    }

    // ---------- 本地足迹清除（不触动服务端数据）----------

    /**
     * 预览一次本地清除的影响（范围内的足迹及其轨迹点），不执行删除。
     * [all] 时范围过滤不适用。
     */
    suspend fun previewLocalClear(
        fromMs: Long,
        toMs: Long,
        all: Boolean,
        activeEntryId: Long,
        activeSessionFallback: Long = 0L
    ): LocalClearPreview {
        val excludeId = activeEntryId
        // Both branches compute the same session key. When all is true, fromMs and toMs are
        // ignored.
        val (footprints, trackPoints) = if (all) {
            val sessionKey = activeSessionOf(excludeId, activeSessionFallback)
            footprintDao.countAllExcept(excludeId) to
                trackPointDao.countAllExceptSession(sessionKey)
        } else {
            val sessionKey = activeSessionOf(excludeId, activeSessionFallback)
            footprintDao.countInRange(fromMs, toMs, excludeId) to
                trackPointDao.countInFootprintRange(fromMs, toMs, excludeId, sessionKey)
        }
        // These are the same DAO count calls, with the same arguments, that clearLocalFootprints
        // makes before deleting.
        return LocalClearPreview(footprints, trackPoints, estimatedBytes(footprints, trackPoints))
    }

    /**
     * 单事务清除：选中足迹 + 归属轨迹点一起删。录制中的条目与其当前轨迹
     * ([activeEntryId] / [activeSessionFallback]) 不动。
     */
    suspend fun clearLocalFootprints(
        fromMs: Long,
        toMs: Long,
        all: Boolean,
        activeEntryId: Long,
        activeSessionFallback: Long = 0L
    ): LocalClearResult {
        var removedFootprints = 0
        var removedPoints = 0
        // Each count is taken inside the same transaction, just before the delete it reports on.
        database.withTransaction {
            val excludeId = activeEntryId
            if (all) {
                val sessionKey = activeSessionOf(excludeId, activeSessionFallback)
                // In all mode, points are counted and removed before footprints are counted and
                // removed.
                removedPoints = trackPointDao.countAllExceptSession(sessionKey)
                trackPointDao.deleteAllExceptSession(sessionKey)
                removedFootprints = footprintDao.countAllExcept(excludeId)
                footprintDao.deleteAllExcept(excludeId)
            } else {
                val sessionKey = activeSessionOf(excludeId, activeSessionFallback)
                // In range mode, both counts are taken before either delete, and points are
                // deleted before the footprints in the range.
                removedPoints = trackPointDao.countInFootprintRange(
                    fromMs, toMs, excludeId, sessionKey)
                removedFootprints = footprintDao.countInRange(fromMs, toMs, excludeId)
                trackPointDao.deleteInFootprintRange(fromMs, toMs, excludeId, sessionKey)
                footprintDao.deleteInRange(fromMs, toMs, excludeId)
            }
        }
        return LocalClearResult(removedFootprints, removedPoints)
    }

    /** 录制中条目对应的轨迹 session（条目的 happenedAt，缺失则取调用方传入的录制会话键）。 */
    internal suspend fun activeSessionOf(
        activeEntryId: Long,
        fallbackSession: Long = 0L
    ): Long {
        // activeEntryId <= 0 means no active entry, so the caller's fallback is used. With no
        // session at all the key is -1, which no point has: 0 would keep the points without one.
        val fallback = fallbackSession.takeIf { it > 0L } ?: -1L
        if (activeEntryId <= 0L) return fallback
        // Example: an active entry whose happenedAt is 0, with fallback 42, gives 42. No active
        // entry with fallback 0 gives -1.
        val entry = footprintDao.getById(activeEntryId)
        return entry?.happenedAt?.takeIf { it > 0L } ?: fallback
    }

    /**
     * 合并重复录制条目。判定为重复 = 同日 + happenedAt 差 ≤ 2 分钟且（同一条目 或
     * 坐标近似距离 ≤ 200m）。录制中的条目（[activeEntryId]）不参与。
     */
    suspend fun mergeDuplicateFootprints(
        activeEntryId: Long = 0L
    ): FootprintMergeResult {
        var removed = 0
        var mergedGroups = 0
        var mergedPoints = 0
        val removedIds = mutableListOf<Pair<Long, Long>>()
        database.withTransaction {
            // Entries without a positive session are left out of merging, as is the active entry.
            val all = footprintDao.getAll()
                .filter { (it.happenedAt ?: 0L) > 0L && it.id != activeEntryId }
            if (all.size < 2) return@withTransaction
            // visited marks entries already placed in a group. A group is built by comparing later
            // entries only with its first member, so if A matches B and B matches C but A does not
            // match C, C is not joined to A's group.
            val visited = BooleanArray(all.size)
            for (i in all.indices) {
                if (visited[i]) continue
                visited[i] = true
                val group = mutableListOf(all[i])
                for (j in i + 1 until all.size) {
                    if (visited[j]) continue
                    if (sameRecording(all[i], all[j])) {
                        visited[j] = true
                        group += all[j]
                    }
                }
                if (group.size < 2) continue
                // 保留全组最早的 session 与距离最大的条目；其余条目的轨迹迁过去。
                val keepKey = group.minOf { it.happenedAt ?: Long.MAX_VALUE }
                val survivor = group.maxByOrNull { it.distanceKm } ?: group.first()
                for (fp in group) {
                    // Every member whose key differs from keepKey, the survivor included, has its
                    // points counted and moved to keepKey. In the example, B's points move from
                    // 50,000 to 1,000.
                    val fromKey = fp.happenedAt ?: continue
                    if (fromKey <= 0L || fromKey == keepKey) continue
                    mergedPoints += trackPointDao.countBySession(fromKey)
                    trackPointDao.reassignSession(fromKey, keepKey)
                }
                // The survivor takes the earliest key so it points at the merged track. In the
                // example, B is updated to 1,000 and then A is deleted.
                footprintDao.update(survivor.copy(happenedAt = keepKey))
                for (fp in group) {
                    if (fp.id == survivor.id) continue
                    footprintDao.deleteById(fp.id)
                    removed += 1
                    // Each removed entry is reported with its id and its original session key, or
                    // 0 when it had none.
                    removedIds += fp.id to (fp.happenedAt ?: 0L)
                }
                mergedGroups += 1
            }
        }
        return FootprintMergeResult(mergedGroups, removed, mergedPoints, removedIds)
    }

    /**
     * This is a rough size estimate of 900 bytes per footprint and 130 per point; 10 footprints
     * and 1,000 points give 139,000 bytes.
     */
    private fun estimatedBytes(footprints: Int, trackPoints: Int) =
        footprints * 900L + trackPoints * 130L

    /**
     * Both grid indexes are packed into one Long for set lookups; 12 and 345 give 12,000,345.
     */
    private fun packGrid(latGrid: Int, lngGrid: Int): Long =
        latGrid * 1_000_000L + lngGrid

    /** 热力图格网结果：cells 为 (格网坐标, 点数) 列表，totalPoints 为范围内总采样点数。 */
    data class HeatCellData(val cells: List<HeatCellRow>, val totalPoints: Int)

    /**
     * These constants are the backup page size, the restore batch sizes for footprints and points,
     * and the number of session ids sent per key lookup.
     */
    private companion object {
        const val BACKUP_PAGE_SIZE = 2000
        const val RESTORE_FOOTPRINT_BATCH = 200
        const val RESTORE_POINT_BATCH = 500
        const val RESTORE_SESSION_CHUNK = 500
    }
}
