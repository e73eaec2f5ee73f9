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
        @Volatile
        private var instance: EventsDatabase? = null

        fun getInstance(context: Context): EventsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, EventsDatabase::class.java, "hms-events.db")
                .build().also { instance = it }
        }
    }
}
