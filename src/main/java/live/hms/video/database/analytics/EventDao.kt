/*
 * Room data-access interface for the event_table analytics rows, with suspending calls for insert,
 * update, delete, a bulk delete by query, and reading every stored row.
 */
package live.hms.video.database.analytics

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import live.hms.video.database.model.AnalyticsEntityModel

@Dao
internal interface EventDao {
    @Insert
    suspend fun insert(analyticsEntityModel : AnalyticsEntityModel)

    @Query("delete from event_table where `session_id` = :sessionId")
    suspend fun deleteByEventId(eventId : String)

    @Update
    suspend fun update(analyticsEntityModel : AnalyticsEntityModel)

    @Delete
    suspend fun delete(analyticsEntityModel : AnalyticsEntityModel)

    /**
     * Returns every row in the table unfiltered; an empty table gives an empty list.
     */
    @Query("select * from event_table")
    suspend fun getAll() : List<AnalyticsEntityModel>
}
