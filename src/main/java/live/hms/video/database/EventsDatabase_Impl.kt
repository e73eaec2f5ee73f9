/*
 * Creates the analytics_table schema at version 1 through Room's open-helper factory and registers
 * that table with the invalidation tracker. It also gives out a single AnalyticsDaoImpl per
 * database, built on first use.
 */
package live.hms.video.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import live.hms.video.database.analytics.AnalyticsDaoImpl
import live.hms.video.database.analytics.EventDao

/**
 * The database Room builds for EventsDatabase: it creates the table that AnalyticsDaoImpl reads
 * and writes, and hands that DAO out.
 */
internal class EventsDatabase_Impl : EventsDatabase() {
    private val dao by lazy { AnalyticsDaoImpl(this) }

    override fun eventsDao(): EventDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // eventId is the primary key, so a second row with the same eventId conflicts with
                // the first.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `analytics_table` (`timestamp` INTEGER NOT NULL, `eventId` TEXT NOT NULL, " +
                        "`payload` TEXT NOT NULL, `eventName` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `peerId` TEXT NOT NULL, " +
                        "`token` TEXT NOT NULL, PRIMARY KEY(`eventId`))"
                )
            }

            // Left empty because version 1 is the only schema version.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Room observers watching analytics_table are told when writes change it.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, "analytics_table")

    override fun clearAllTables() {
        // Deletes every row but keeps the table and its schema.
        openHelper.writableDatabase.execSQL("DELETE FROM `analytics_table`")
    }
}
