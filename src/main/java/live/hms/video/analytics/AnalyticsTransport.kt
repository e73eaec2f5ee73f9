/*
 * Receives each analytics event that a flush hands to the attached transports.
 */
package live.hms.video.analytics

interface AnalyticsTransport {
    fun onEvent(event: AnalyticsEvent)
}
