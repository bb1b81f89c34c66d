/*
 * Opens one shared Room database for footprints, track points and heat-map cells, and upgrades its
 * schema step by step from version 14 to 21. build registers the migrations in order, wipes the
 * database when no path exists, and calls ensureHeatTriggers on every open. The triggers keep
 * heat_cells as a running count of track points per day and grid cell, so those counts only follow
 * track_points changes made while the triggers exist.
 */
package com.calraro.data.local

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a matching Migration registered in build, or
 * fallbackToDestructiveMigration drops all data on upgrade.
 */
@Database(
    entities = [FootprintEntity::class, TrackPointEntity::class, HeatCellEntity::class],
    version = 21,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class FootprintDatabase : RoomDatabase() {
    abstract fun footprintDao(): FootprintDao
    abstract fun trackPointDao(): TrackPointDao
    abstract fun heatCellDao(): HeatCellDao

    companion object {
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees a database fully built by
         * another thread.
         */
        @Volatile
        private var INSTANCE: FootprintDatabase? = null

        /**
         * Double-checked locking: the second check inside synchronized stops two threads that both
         * saw null from each building a database.
         */
        fun getInstance(context: Context): FootprintDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(context).also { INSTANCE = it }
            }

        // 14 -> 15：为 footprints 表新增 happened_at 列（可空）
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Any exception is swallowed, so a database that already has happened_at still
                // reaches version 15.
                try { db.execSQL("ALTER TABLE footprints ADD COLUMN happened_at INTEGER") } catch (_: Exception) {}
            }
        }

        // 15 -> 16：重建 footprints 表（建表-复制-删旧-改名）
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table is rebuilt so its column types and constraints match exactly what Room
                // validates for version 16.
                db.execSQL("CREATE TABLE IF NOT EXISTS `footprints_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `location` TEXT NOT NULL, `detail` TEXT NOT NULL, `tags` TEXT NOT NULL, `distance_km` REAL NOT NULL, `energy_level` INTEGER NOT NULL, `happened_on` INTEGER NOT NULL, `happened_at` INTEGER, `latitude` REAL, `longitude` REAL, `altitude` REAL, `weather` TEXT, `temperature` REAL, `transport_type` TEXT NOT NULL, `carbon_saved` REAL NOT NULL, `adcode` TEXT, `icon` TEXT NOT NULL)")
                // Copying id explicitly keeps existing row ids.
                db.execSQL("INSERT INTO `footprints_new` (`id`,`title`,`location`,`detail`,`tags`,`distance_km`,`energy_level`,`happened_on`,`happened_at`,`latitude`,`longitude`,`altitude`,`weather`,`temperature`,`transport_type`,`carbon_saved`,`adcode`,`icon`) SELECT `id`,`title`,`location`,`detail`,`tags`,`distance_km`,`energy_level`,`happened_on`,`happened_at`,`latitude`,`longitude`,`altitude`,`weather`,`temperature`,`transport_type`,`carbon_saved`,`adcode`,`icon` FROM `footprints`")
                // The old table is dropped only after the copy has succeeded.
                db.execSQL("DROP TABLE `footprints`")
                db.execSQL("ALTER TABLE `footprints_new` RENAME TO `footprints`")
            }
        }

        // 16 -> 17：移除 energy_level 与 transport_type 字段
        // 用建表-复制-删旧-改名法
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 新表结构：不含 energy_level 与 transport_type
                db.execSQL("CREATE TABLE IF NOT EXISTS `footprints_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `location` TEXT NOT NULL, `detail` TEXT NOT NULL, `tags` TEXT NOT NULL, `distance_km` REAL NOT NULL, `happened_on` INTEGER NOT NULL, `happened_at` INTEGER, `latitude` REAL, `longitude` REAL, `altitude` REAL, `weather` TEXT, `temperature` REAL, `carbon_saved` REAL NOT NULL, `adcode` TEXT, `icon` TEXT NOT NULL)")
                // 复制其余所有列
                db.execSQL("INSERT INTO `footprints_new` (`id`,`title`,`location`,`detail`,`tags`,`distance_km`,`happened_on`,`happened_at`,`latitude`,`longitude`,`altitude`,`weather`,`temperature`,`carbon_saved`,`adcode`,`icon`) SELECT `id`,`title`,`location`,`detail`,`tags`,`distance_km`,`happened_on`,`happened_at`,`latitude`,`longitude`,`altitude`,`weather`,`temperature`,`carbon_saved`,`adcode`,`icon` FROM `footprints`")
                // Same copy-drop-rename as 15 -> 16; the two removed columns are left out of both
                // the new table and the SELECT, so their values are discarded.
                db.execSQL("DROP TABLE `footprints`")
                db.execSQL("ALTER TABLE `footprints_new` RENAME TO `footprints`")
            }
        }

        // 17 -> 18：删除遗留的 time_capsules 表
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF EXISTS lets databases that never had time_capsules pass without error.
                db.execSQL("DROP TABLE IF EXISTS `time_capsules`")
            }
        }

        // 18 -> 19：为 track_points 表的 sessionId 列建索引
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The name follows Room's default index_<table>_<column> form, the name Room
                // compares when validating indices.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_sessionId` ON `track_points` (`sessionId`)")
            }
        }

        // 19 -> 20：新建 heat_cells 表（活动热力图的预聚合表）
        //
        // 把"按天+0.001°经纬度网格"的聚合结果缓存到独立表里：
        // track_points 插入时触发器对对应格子计数 +1；删除时 -1，并删除计数降到 0 及以下的格子。
        private val HEAT_TRIGGER_SQL = listOf(
            """CREATE TRIGGER IF NOT EXISTS trg_heat_ins
                                   AFTER INSERT ON track_points
                                   BEGIN
                                     INSERT INTO heat_cells (day, latGrid, lngGrid, count)
                                     SELECT CAST(NEW.timestamp / 86400000 AS INTEGER),
                                            CAST(ROUND(NEW.latitude * 1000) AS INTEGER),
                                            CAST(ROUND(NEW.longitude * 1000) AS INTEGER), 0
                                     WHERE NOT EXISTS (
                                       SELECT 1 FROM heat_cells
                                       WHERE day = CAST(NEW.timestamp / 86400000 AS INTEGER)
                                         AND latGrid = CAST(ROUND(NEW.latitude * 1000) AS INTEGER)
                                         AND lngGrid = CAST(ROUND(NEW.longitude * 1000) AS INTEGER));
                                     UPDATE heat_cells SET count = count + 1
                                     WHERE day = CAST(NEW.timestamp / 86400000 AS INTEGER)
                                       AND latGrid = CAST(ROUND(NEW.latitude * 1000) AS INTEGER)
                                       AND lngGrid = CAST(ROUND(NEW.longitude * 1000) AS INTEGER);
                                   END""",
            """CREATE TRIGGER IF NOT EXISTS trg_heat_del
                                   AFTER DELETE ON track_points
                                   BEGIN
                                     UPDATE heat_cells SET count = count - 1
                                     WHERE day = CAST(OLD.timestamp / 86400000 AS INTEGER)
                                       AND latGrid = CAST(ROUND(OLD.latitude * 1000) AS INTEGER)
                                       AND lngGrid = CAST(ROUND(OLD.longitude * 1000) AS INTEGER);
                                     DELETE FROM heat_cells
                                     WHERE day = CAST(OLD.timestamp / 86400000 AS INTEGER)
                                       AND latGrid = CAST(ROUND(OLD.latitude * 1000) AS INTEGER)
                                       AND lngGrid = CAST(ROUND(OLD.longitude * 1000) AS INTEGER)
                                       AND count <= 0;
                                   END"""
        )

        /**
         * Failures are logged, not thrown, so opening or migrating continues without triggers.
         * Insert example: timestamp 172800000 ms gives day 2, latitude 31.23456 gives latGrid
         * ROUND(31234.56) = 31235; a missing cell is inserted with count 0 and the UPDATE lifts it
         * to 1, so new and existing cells share one path. The delete trigger decrements the cell
         * and removes it at 0.
         */
        fun ensureHeatTriggers(db: SupportSQLiteDatabase) {
            for (sql in HEAT_TRIGGER_SQL) {
                try {
                    db.execSQL(sql)
                } catch (t: Exception) {
                    Log.w("FootprintDb", "create heat trigger failed", t)
                }
            }
        }

        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key on day, latGrid and lngGrid lets each trigger address exactly
                // one row per cell.
                db.execSQL("CREATE TABLE IF NOT EXISTS `heat_cells` (" +
                    "`day` INTEGER NOT NULL, " +
                    "`latGrid` INTEGER NOT NULL, " +
                    "`lngGrid` INTEGER NOT NULL, " +
                    "`count` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`day`, `latGrid`, `lngGrid`)" +
                    ")")
                // Track points already stored are not aggregated into the new table, and deleting
                // one of them matches no cell.
                ensureHeatTriggers(db)
            }
        }

        // 20 -> 21：为 footprints 表新增 address 列
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable without a default, so existing rows get NULL and no
                // rebuild is needed.
                db.execSQL("ALTER TABLE `footprints` ADD COLUMN `address` TEXT")
            }
        }

        /**
         * Uses the application context so the singleton keeps no reference to the caller's
         * context.
         */
        private fun build(context: Context): FootprintDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                FootprintDatabase::class.java,
                "footprint-db"
            )
                .addMigrations(
                    MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                    MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
                    MIGRATION_20_21
                )
                // 每次打开数据库时确保 heat 触发器存在（IF NOT EXISTS 保证幂等）。
                .addCallback(object : RoomDatabase.Callback() {
                    // onOpen runs after creation or migration, so the triggers come back even
                    // after Room recreates the tables destructively.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        super.onOpen(db)
                        ensureHeatTriggers(db)
                    }
                })
                // 没有迁移路径时允许破坏性重建。
                .fallbackToDestructiveMigration()
                .build()
    }
}
