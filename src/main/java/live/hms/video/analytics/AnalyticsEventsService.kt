package live.hms.video.analytics

import android.annotation.SuppressLint
import android.content.Context
import java.util.Deque
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.database.model.AnalyticsEntityModel
import live.hms.video.offline.OfflineAnalyticsManager
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils

/**
 * Queues analytics events and sends them through the attached transports,
 * or through the REST API when no transport is attached.
 */
class AnalyticsEventsService(private val context: Context,
                             private var level: HMSAnalyticsEventLevel) {
    companion object {
        const val TAG = "AnalyticsEventsService"
    }

    private val storage = OfflineAnalyticsManager(context)
    private var roomId: String = ""
    private var sessionId: String = ""
    private var userId: String = ""
    var token: String = ""

    init {
        initStorage();
    }

    /**
     * With any transport attached, the whole queue is drained. Otherwise only the oldest event is
     * tried over REST, one per call.
     */
    @SuppressLint("HardwareIds")
    fun flush() {
        synchronized(this) {
            if (pendingEvents.isEmpty()) {
                return
            }

            //If any transport is attached, send all events through the transports
            val connected = transports.isNotEmpty()
            if (connected) {
                HMSLogger.d(TAG, "Sending analytics via websocket")
                synchronized(pendingEvents) {
                    while(pendingEvents.isNotEmpty()) {
                        val event = pendingEvents.removeFirst()
                        transports.forEach { t -> t.onEvent(event) }
                        // Each sent event's stored copy is deleted later on the IO dispatcher; the
                        // queue does not wait for this.
                        CoroutineScope(Dispatchers.IO).launch {
                            val eventKey = HMSUtils.getEventKey(event)
                            storage.deleteLogs(eventKey)
                        }
                    }
                }
            } else {
                HMSLogger.w(TAG, "No valid signalling api found to flush analytics, trying to send via REST API")
                // The event leaves the queue under the lock while it is sent, so a second flush
                // cannot send it again; it goes back to the head if sending fails.
                val event = pendingEvents.pollFirst()
                event?.let { e ->
                    val entity = AnalyticsEntityModel(e.timestamp, HMSUtils.getEventKey(e), HMSUtils.getAndroidId(context), HMSUtils.userAgent, e.properties, e.name, sessionId, userId, token)
                    CoroutineScope(Dispatchers.IO).launch {
                        // This runs after the lock is released. If sending fails, the entity is also
                        // persisted.
                        if (!storage.flushLog(entity)) {
                            synchronized(this@AnalyticsEventsService) { pendingEvents.addFirst(e) }
                            storage.persistLog(entity)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null argument keeps the previously stored value.
     */
    fun setSessionInfo(sessionId:String?, roomId:String?, userId:String?) {
        sessionId?.let { this.sessionId = it }
        roomId?.let { this.roomId = it }
        userId?.let { this.userId = it }
    }

    /**
     * Attaches a transport that receives the queued analytics events.
     */

    @Synchronized
    fun addTransport(transport: AnalyticsTransport): Boolean {
        return transports.add(transport)
    }

    /**
     * Detaches a previously attached transport.
     */

    @Synchronized
    fun removeTransport(transport: AnalyticsTransport): Boolean {
        return transports.remove(transport)
    }

    @Synchronized
    fun addEvent(event: AnalyticsEvent): AnalyticsEventsService {
        // An event is queued only when its level's ordinal is not above the configured level's
        // ordinal.
        if (event.level.ordinal <= level.ordinal) {
            HMSLogger.d(TAG, "$event queued")
            pendingEvents.addLast(event)
            // The buffer is capped at 100 events, and the oldest is dropped to make room.
            if (pendingEvents.size > 100) {
                val dequeued=pendingEvents.removeFirst()
                HMSLogger.d(TAG, "Max buffer size reached, removing $dequeued to accommodate new events")
            }
        }
        return this
    }

    private fun initStorage () {
        storage.flushExistingLogs(context)
    }

    /**
     * These fields are initialized after the init block runs, so initStorage must not use them.
     */
    private val transports = ArrayList<AnalyticsTransport>()
    private val pendingEvents: Deque<AnalyticsEvent> = LinkedList()
}
