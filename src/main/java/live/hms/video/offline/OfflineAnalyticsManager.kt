package live.hms.video.offline

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.database.EventsDatabase
import live.hms.video.database.OfflineAnalyticsRepository
import live.hms.video.database.model.AnalyticsEntityModel
import live.hms.video.utils.HMSUtils

class OfflineAnalyticsManager(context: Context) {

    private val eventDatabase = EventsDatabase.getInstance(context)
    private val repository = OfflineAnalyticsRepository(eventDatabase.eventsDao())

    // Uploads every stored log tagged with this device and deletes the ones that were accepted
    fun flushExistingLogs(context: Context) {
        val androidId = HMSUtils.getAndroidId(context)
        CoroutineScope(Dispatchers.IO).launch {
            val logs = repository.getAllLogs()
            logs.forEach {
                // Each log is stamped with the current device id before upload, replacing any id
                // it held.
                it.deviceId = androidId
                // Only accepted logs are deleted; rejected or failed ones stay stored and are
                // retried on the next flush.
                if (flushLog(it))
                    repository.deleteLog(it)
            }
        }
    }

    suspend fun flushLog(log: AnalyticsEntityModel):Boolean {
        // Any exception counts as a failed upload, so callers keep the log.
        return try {
            repository.uploadLog(log)
        } catch (ex: Exception) {
            false
        }
    }

    suspend fun deleteLogs(eventId: String) {
        repository.deleteLogs(eventId)
    }

    fun persistLog(log: AnalyticsEntityModel) {
        // Returns before the save finishes, and nothing reports a failed write.
        CoroutineScope(Dispatchers.IO).launch {
            repository.saveLog(log)
        }
    }
}
