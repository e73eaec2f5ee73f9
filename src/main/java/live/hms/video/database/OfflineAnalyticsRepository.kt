/*
 * Thin suspend wrappers: reads, inserts and deletes go to the EventDao. uploadLog only sends one
 * event through EventsApi and leaves the database untouched, so callers must delete a sent event
 * themselves.
 */
package live.hms.video.database

import live.hms.video.analytics.EventsApi
import live.hms.video.database.analytics.EventDao
import live.hms.video.database.model.AnalyticsEntityModel

/**
 * Analytics events kept on the device, and their upload to the events endpoint.
 */
internal class OfflineAnalyticsRepository(private val dao: EventDao) {
    suspend fun getAllLogs() = dao.getAll()
    suspend fun uploadLog(log: AnalyticsEntityModel) = EventsApi.sendEvent(log)
    suspend fun saveLog(log: AnalyticsEntityModel) = dao.insert(log)
    suspend fun deleteLog(log: AnalyticsEntityModel) = dao.delete(log)
    suspend fun deleteLogs(eventId: String) = dao.deleteByEventId(eventId)
}
