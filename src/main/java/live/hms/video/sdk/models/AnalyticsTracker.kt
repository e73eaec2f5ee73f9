/*
 * trackEvent records the kind and start time, and report sends the elapsed milliseconds as a
 * preview or join event, then flushes the service.
 */
package live.hms.video.sdk.models

import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.analytics.AnalyticsEventsService

/**
 * Times a preview or a join from its start to its report, and reports it as an analytics event.
 */
class AnalyticsTracker(private val service: AnalyticsEventsService) {
    private var previewing = false
    private var startedAt = 0L
    private var event: EVENT_TYPE? = null

    fun setPreviewing(previewing: Boolean) {
        this.previewing = previewing
    }

    fun trackEvent(type: EVENT_TYPE) {
        event = type
        startedAt = System.currentTimeMillis()
    }

    fun report(success: Boolean) {
        val took = System.currentTimeMillis() - startedAt
        // Preview wins if either says so: a JOIN_CALL tracked while setPreviewing(true) still
        // reports as preview.
        val analyticsEvent = if (previewing || event == EVENT_TYPE.PREVIEW_CALL)
            AnalyticsEventFactory.previewEvent(success, hashMapOf("duration" to took))
        else AnalyticsEventFactory.joinEvent(success, hashMapOf("duration" to took))
        service.addEvent(analyticsEvent).flush()
        // The start time is not reset, so report without trackEvent measures from an older start,
        // or from epoch zero at first.
        event = null
    }

    fun close() {
        service.flush()
    }
}
