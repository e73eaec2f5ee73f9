/*
 * Gives out one Room database per application context through getInstance. Callers reach the
 * stored events through eventsDao.
 */
package live.hms.video.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import live.hms.video.database.analytics.EventDao

/**
 * The SQLite store of analytics events that could not be sent yet.
 */
internal abstract class EventsDatabase : RoomDatabase() {
    abstract fun eventsDao(): EventDao

    companion object {
        private var instance: Pair<Context, EventsDatabase>? = null

        /**
         * Synchronized so that two threads cannot build two databases over the same file. Passing
         * a different application context replaces the cached database.
         */
        @Synchronized
        fun getInstance(context: Context): EventsDatabase = instance?.takeIf { it.first === context.applicationContext }?.second
            ?: Room.databaseBuilder(context.applicationContext, EventsDatabase::class.java, "hms-events.db").build()
                .also { instance = context.applicationContext to it }
    }
}
